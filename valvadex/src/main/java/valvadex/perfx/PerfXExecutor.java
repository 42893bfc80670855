package valvadex.perfx;

import valvadex.agent.conf.ConfPerfX;
import valvadex.perfx.java.PerfXJava;
import valvadex.perfx.sys.PerfXSystem;

public class PerfXExecutor {
	/**
	 * Called every counter cycle; each collector thread is started once, by its first getInstance.
	 */
	public static void start() {
		// Repeated calls only return the running instance. The Java thread also checks both
		// switches itself each second.
		if (ConfPerfX.perfx_enabled && ConfPerfX.perfx_java_enabled)
			PerfXJava.getInstance();
		if (ConfPerfX.perfx_system_enabled)
			PerfXSystem.getInstance();
	}
}
