/*
 * Holds system monitoring settings as static fields: a CPU correction factor, CPU, disk and
 * out-of-memory event thresholds, and switches for the oshi-based disk, network, plugin and
 * process collection. apply reloads each from a Configure with the initializer's value as default.
 */
package valvadex.agent.conf;

import valvadex.agent.Configure;

public class ConfSysMon {
	public static float correction_factor_cpu = 1.0f;
	public static boolean cpu_event_enabled = false;
	public static int cpu_event_percent = 90;
	public static long cpu_event_duration = 60000;
	public static boolean disk_event_enabled = false;
	public static int disk_event_percent = 90;
	public static boolean event_oom_enabled = false;
	public static boolean oshi_disk_enabled = true;
	public static int oshi_disk_interval = 60000;
	public static String oshi_disk_path = "/";
	public static boolean oshi_network_enabled = false;
	public static boolean oshi_plugin_enabled = false;
	public static boolean oshi_proc_cpu_from_sysfile = false;
	public static boolean oshi_proc_mem_enabled = false;

	public static void apply(Configure conf) {
		// No float getter is used, so the value is parsed here; a non-numeric value makes
		// Float.parseFloat throw NumberFormatException and apply stops before the remaining fields
		// are set.
		correction_factor_cpu = Float.parseFloat(conf.getValue("correction_factor_cpu", "1.0"));
		cpu_event_enabled = conf.getBoolean("cpu_event_enabled", false);
		cpu_event_percent = conf.getInt("cpu_event_percent", 90);
		cpu_event_duration = conf.getLong("cpu_event_duration", 60000);
		disk_event_enabled = conf.getBoolean("disk_event_enabled", false);
		disk_event_percent = conf.getInt("disk_event_percent", 90);
		event_oom_enabled = conf.getBoolean("event_oom_enabled", false);
		oshi_disk_enabled = conf.getBoolean("oshi_disk_enabled", true);
		oshi_disk_interval = conf.getInt("oshi_disk_interval", 60000);
		oshi_disk_path = conf.getValue("oshi_disk_path", "/");
		oshi_network_enabled = conf.getBoolean("oshi_network_enabled", false);
		oshi_plugin_enabled = conf.getBoolean("oshi_plugin_enabled", false);
		oshi_proc_cpu_from_sysfile = conf.getBoolean("oshi_proc_cpu_from_sysfile", false);
		oshi_proc_mem_enabled = conf.getBoolean("oshi_proc_mem_enabled", false);
	}
}
