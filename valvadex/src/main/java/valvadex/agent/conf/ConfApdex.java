/*
 * Copies the apdex debug switch and apdex_time, default 1200, from configuration into static
 * fields on each apply.
 */
package valvadex.agent.conf;

import valvadex.agent.Configure;

public class ConfApdex {
	public static boolean debug_apdex_enabled = false;
	public static int apdex_time = 1200;

	public static void apply(Configure conf) {
		debug_apdex_enabled = conf.getBoolean("debug_apdex_enabled", false);
		apdex_time = conf.getInt("apdex_time", 1200);
	}
}
