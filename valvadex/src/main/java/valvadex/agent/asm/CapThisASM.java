package valvadex.agent.asm;

import valvadex.agent.conf.ConfHook;

/**
 * The object the methods of hook_this_patterns are called on becomes a message step.
 */
public class CapThisASM extends CaptureASM {
	public CapThisASM() {
		// Static methods send nothing; constructors send this at each return.
		super(ConfHook.hook_this_patterns, CaptureMV.THIS, TraceMV.TX_HOOK, "self", true);
	}
}
