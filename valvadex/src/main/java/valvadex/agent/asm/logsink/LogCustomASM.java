package valvadex.agent.asm.logsink;

import valvadex.agent.conf.ConfHook;

/**
 * The first argument (or #N) of the methods of hooklog_custom_patterns is sent as a log line.
 */
public class LogCustomASM extends LogCaptureASM {
	public LogCustomASM() {
		// Without #N, argument 0 is captured and passed as text.
		super(ConfHook.hooklog_custom_patterns, 0, "void logcustom(String)");
	}
}
