package valvadex.agent.control.dyna;

import java.util.List;

import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.conf.ConfHook;
import valvadex.lang.conf.ConfObserver;

/**
 * Whether a hooked method starts a transaction when none is running, and records the stack that
 * reached it; and the service and method patterns of the dynamic hooks.
 */
public class DynaBCIMethod {
	public static boolean isAutoTxStart, isAutoTxBackstack;
	public static List<HookingSet> servicePatterns, methodPatterns;

	static {
		// Runs once when the class loads, and again through the observer on every configuration
		// change.
		apply();
		ConfObserver.add("DynaBCIMethod", DynaBCIMethod::apply);
	}

	/**
	 * Each field is reassigned from the current ConfHook values, never updated in place here.
	 */
	private static void apply() {
		isAutoTxStart = ConfHook.hook_methods_auto_tx_enabled;
		isAutoTxBackstack = ConfHook.hook_methods_auto_tx_backstack_enabled;
		servicePatterns = HookingSet.getHookingMethodSet(ConfHook.dyna_service_patterns);
		methodPatterns = HookingSet.getHookingMethodSet(ConfHook.dyna_method_patterns);
	}
}
