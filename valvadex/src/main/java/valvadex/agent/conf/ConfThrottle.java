/*
 * Holds the blocking-detection switch and time and the active-transaction alert limit as static
 * fields, which apply reloads from a Configure with the initializers' values as defaults.
 */
package valvadex.agent.conf;

import valvadex.agent.Configure;

public class ConfThrottle {
	public static boolean blocking_detect_enabled = false;
	public static int blocking_detect_time = 5000;
	public static int too_many_actx_alert_limit = 100;

	public static void apply(Configure conf) {
		blocking_detect_enabled = conf.getBoolean("blocking_detect_enabled", false);
		blocking_detect_time = conf.getInt("blocking_detect_time", 5000);
		too_many_actx_alert_limit = conf.getInt("too_many_actx_alert_limit", 100);
	}
}
