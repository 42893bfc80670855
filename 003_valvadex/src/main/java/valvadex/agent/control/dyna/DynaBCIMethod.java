package valvadex.agent.control.dyna;

import valvadex.agent.conf.ConfHook;
import valvadex.lang.conf.ConfObserver;

/**
 * Whether a hooked method starts a transaction when none is running, and records the stack that
 * reached it.
 */
public class DynaBCIMethod {
	public static boolean isAutoTxStart, isAutoTxBackstack;

	static {
		apply();
		ConfObserver.add("DynaBCIMethod", DynaBCIMethod::apply);
	}

	private static void apply() {
		isAutoTxStart = ConfHook.hook_methods_auto_tx_enabled;
		isAutoTxBackstack = ConfHook.hook_methods_auto_tx_backstack_enabled;
	}
}
