package valvadex.agent.asm;

import valvadex.agent.conf.ConfHook;

/**
 * The methods of hook_trace_helper_start_patterns call the start plug-in with their arguments.
 */
public class TraceHelperStartASM extends TraceHelperASM {
	public TraceHelperStartASM() {
		// The end patterns are an empty string, so only the start side comes from configuration.
		super(ConfHook.hook_trace_helper_start_patterns, "");
	}
}
