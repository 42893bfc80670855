package valvadex.agent.asm;

import valvadex.agent.conf.ConfHook;

/**
 * The methods of hook_trace_helper_end_patterns call the end plug-in with their return value.
 */
public class TraceHelperEndASM extends TraceHelperASM {
	public TraceHelperEndASM() {
		// The start patterns are an empty string, so only the end side comes from configuration.
		super("", ConfHook.hook_trace_helper_end_patterns);
	}
}
