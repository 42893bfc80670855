/*
 * Holds the agent's log settings as static fields that apply refills from a Configure, each
 * falling back to the same default as its initializer; isIgnoreLog answers from the id set built
 * there.
 */
package valvadex.agent.conf;

import java.util.HashSet;
import java.util.Set;

import valvadex.agent.Configure;

public class ConfLog {
	public static String log_root = System.getProperty("valvadex.home", ".") + "/logs";
	public static String log_name = "valvadex";
	public static boolean log_rotation_enabled = true;
	public static int log_keep_days = 7;
	public static String log_timezone = "";
	private static Set<String> log_ignore_ids = new HashSet<String>();

	public static void apply(Configure conf) {
		log_root = conf.getValue("log_root", System.getProperty("valvadex.home", ".") + "/logs");
		log_name = conf.getValue("log_name", "valvadex");
		log_rotation_enabled = conf.getBoolean("log_rotation_enabled", true);
		log_keep_days = conf.getInt("log_keep_days", 7);
		log_timezone = conf.getValue("log_timezone", "");
		Set<String> ids = new HashSet<String>();
		// Each id is trimmed, so "a, b" yields a and b; blank entries are not dropped here.
		for (String id : conf.getValue("log_ignore_ids", "").split(",")) {
			ids.add(id.trim());
		}
		// The new set is built aside and put in place with one assignment, so the live set is
		// replaced whole rather than cleared and refilled.
		log_ignore_ids = ids;
	}

	/**
	 * Ids named in log_ignore_ids are never written by the throttled Logger.println.
	 */
	public static boolean isIgnoreLog(String id) {
		return log_ignore_ids.contains(id);
	}
}
