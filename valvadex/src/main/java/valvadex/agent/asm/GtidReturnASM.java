package valvadex.agent.asm;

import valvadex.agent.conf.ConfHook;

/**
 * The return value of the methods of hook_gtid_return_patterns becomes the transaction's
 * multi-transaction id.
 */
public class GtidReturnASM extends CaptureASM {
	public GtidReturnASM() {
		// Captured at each value return; a method that throws passes no value.
		super(ConfHook.hook_gtid_return_patterns, CaptureMV.RETURN_VALUE, TraceMV.TX_TRACE, "setMtid");
	}
}
