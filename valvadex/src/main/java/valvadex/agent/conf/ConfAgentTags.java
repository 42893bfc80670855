/*
 * Copies kic_enabled from configuration into a static flag, off by default.
 */
package valvadex.agent.conf;

import valvadex.agent.Configure;

public class ConfAgentTags {
	public static boolean kic_enabled = false;

	public static void apply(Configure conf) {
		kic_enabled = conf.getBoolean("kic_enabled", false);
	}
}
