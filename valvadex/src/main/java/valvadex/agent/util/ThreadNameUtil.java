package valvadex.agent.util;

public class ThreadNameUtil {
	/**
	 * Names an agent thread after its class: ValvaDex-DataTextAgent.
	 */
	public static void valvadex(Thread t) {
		// getClass gives the runtime subclass, so each subclass is named after itself.
		t.setName("ValvaDex-" + t.getClass().getSimpleName());
	}
}
