package valvadex.agent.asm;

import valvadex.agent.conf.ConfHook;

/**
 * The first argument (or argument #N) of the methods of hook_gtid_args_patterns becomes the
 * transaction's multi-transaction id.
 */
public class GtidArgsASM extends CaptureASM {
	public GtidArgsASM() {
		// 0 applies only when the pattern gives no #N.
		super(ConfHook.hook_gtid_args_patterns, 0, TraceMV.TX_TRACE, "setMtid");
	}
}
