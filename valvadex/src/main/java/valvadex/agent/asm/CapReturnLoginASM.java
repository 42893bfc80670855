package valvadex.agent.asm;

import valvadex.agent.conf.ConfHook;

/**
 * The return value of the methods of hook_return_login_patterns becomes the transaction's login.
 */
public class CapReturnLoginASM extends CaptureASM {
	public CapReturnLoginASM() {
		// Unnamed: TX_HOOK.login gets only the value, with no label.
		super(ConfHook.hook_return_login_patterns, CaptureMV.RETURN_VALUE, TraceMV.TX_HOOK, "login");
	}
}
