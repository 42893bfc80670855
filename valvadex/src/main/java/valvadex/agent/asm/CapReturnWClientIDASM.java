package valvadex.agent.asm;

import valvadex.agent.conf.ConfHook;

/**
 * The return value of the methods of hook_return_wclientid_patterns becomes the transaction's user id.
 */
public class CapReturnWClientIDASM extends CaptureASM {
	public CapReturnWClientIDASM() {
		// Unnamed, so TX_HOOK.wclientId(Object) receives just the returned value.
		super(ConfHook.hook_return_wclientid_patterns, CaptureMV.RETURN_VALUE, TraceMV.TX_HOOK, "wclientId");
	}
}
