package valvadex.agent.asm;

import valvadex.agent.conf.ConfHook;

/**
 * The arguments (or argument #N) of the methods of hook_args_patterns become a message step.
 */
public class CapArgsASM extends CaptureASM {
	public CapArgsASM() {
		// Named: the step carries the hooked method's class.method as a label.
		super(ConfHook.hook_args_patterns, CaptureMV.ARGS, TraceMV.TX_HOOK, "arg", true);
	}
}
