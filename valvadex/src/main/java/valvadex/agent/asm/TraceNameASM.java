package valvadex.agent.asm;

import valvadex.agent.conf.ConfHook;

/**
 * The return value (or argument #N) of the methods of hook_trace_name_patterns renames the
 * current transaction.
 */
public class TraceNameASM extends CaptureASM {
	public TraceNameASM() {
		super(ConfHook.hook_trace_name_patterns, CaptureMV.RETURN_VALUE, TraceMV.TX_TRACE, "setServiceName");
	}
}
