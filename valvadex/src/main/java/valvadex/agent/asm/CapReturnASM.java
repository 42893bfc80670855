package valvadex.agent.asm;

import valvadex.agent.conf.ConfHook;

/**
 * The return value of the methods of hook_return_patterns becomes a message step.
 */
public class CapReturnASM extends CaptureASM {
	public CapReturnASM() {
		// Named: the step carries the hooked method's class.method as a label.
		super(ConfHook.hook_return_patterns, CaptureMV.RETURN_VALUE, TraceMV.TX_HOOK, "ret", true);
	}
}
