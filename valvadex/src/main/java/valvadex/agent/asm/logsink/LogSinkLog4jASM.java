package valvadex.agent.asm.logsink;

import valvadex.agent.asm.CaptureMV;

/**
 * The line log4j 2's PatternLayout formats goes through LogTracer.log4j, which hands it back.
 */
public class LogSinkLog4jASM extends LogCaptureASM {
	public LogSinkLog4jASM() {
		// The value toText returns is captured, not an argument.
		super("org.apache.logging.log4j.core.layout.PatternLayout.toText", CaptureMV.RETURN_VALUE,
				"StringBuilder log4j(StringBuilder)");
	}
}
