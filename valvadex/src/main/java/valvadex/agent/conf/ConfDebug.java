/*
 * Holds the counter-pack and transaction-count debug settings as static fields. Each apply
 * overwrites them from configuration, and a key missing from configuration resets its field to the
 * default shown.
 */
package valvadex.agent.conf;

import valvadex.agent.Configure;

public class ConfDebug {
	public static boolean debug_counterpack_enabled = false;
	public static int debug_counterpack_factor = 10;
	public static long debug_counterpack_recvtime = 60000;
	public static boolean debug_tx_count_enabled = false;

	public static void apply(Configure conf) {
		debug_counterpack_enabled = conf.getBoolean("debug_counterpack_enabled", false);
		debug_counterpack_factor = conf.getInt("debug_counterpack_factor", 10);
		debug_counterpack_recvtime = conf.getLong("debug_counterpack_recvtime", 60000);
		debug_tx_count_enabled = conf.getBoolean("debug_tx_count_enabled", false);
	}
}
