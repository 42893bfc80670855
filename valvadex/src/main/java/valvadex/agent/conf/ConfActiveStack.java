/*
 * Reads the active stack count, default 10, and its auto switch from configuration into static
 * fields.
 */
package valvadex.agent.conf;

import valvadex.agent.Configure;

public class ConfActiveStack {
	public static int active_stack_count = 10;
	public static boolean auto_active_stack_count = false;

	public static void apply(Configure conf) {
		active_stack_count = conf.getInt("active_stack_count", 10);
		auto_active_stack_count = conf.getBoolean("auto_active_stack_count", false);
	}
}
