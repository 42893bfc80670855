/*
 * Holds the perfx collection settings in static fields, which apply recomputes from a Configure.
 * The overall perfx_enabled switch is derived from the java and plugin switches rather than read
 * from its own key, and the interval keys are read through a three-argument getInt.
 */
package valvadex.agent.conf;

import valvadex.agent.Configure;

public class ConfPerfX {
    public static boolean perfx_enabled = false;
    public static boolean perfx_debug_enabled = false;
    public static boolean perfx_java_enabled = true;
    public static boolean perfx_plugin_enabled = false;
    public static int perfx_java_interval = 5000;
    public static int perfx_java_value_limit = 100;

    public static boolean perfx_system_enabled = true;
    public static int perfx_system_interval = 60000;

    public static int perfx_plugin_load_interval = 10000;
    public static int perfx_plugin_interval = 5000;
    public static String perfx_plugin_libroot = System.getProperty("valvadex.home", ".") + "/perfx";

    public static void apply(Configure conf) {
        perfx_java_enabled = conf.getBoolean("perfx_java_enabled", true);
        perfx_plugin_enabled = conf.getBoolean("perfx_plugin_enabled", false);

        perfx_debug_enabled = conf.getBoolean("perfx_debug_enabled", false);

        // Resetting to false first makes the result depend only on this call: it ends true when
        // perfx_java_enabled or perfx_plugin_enabled is on, so java=false and plugin=true still
        // gives true, and perfx_system_enabled plays no part.
        perfx_enabled = false;
        perfx_enabled = perfx_enabled || perfx_java_enabled;
        perfx_enabled = perfx_enabled || perfx_plugin_enabled;

        perfx_java_interval = conf.getInt("perfx_java_interval", 5000, 2000);
        perfx_java_value_limit = conf.getInt("perfx_java_value_limit", 100);

        perfx_system_enabled = conf.getBoolean("perfx_system_enabled", true);
        perfx_system_interval = conf.getInt("perfx_system_interval", 60000, 5000);

        perfx_plugin_load_interval = conf.getInt("perfx_plugin_load_interval", 10000, 5000);
        perfx_plugin_interval = conf.getInt("perfx_plugin_interval", 5000, 1000);
        // The default follows valvadex.home at apply time, falling back to the working directory,
        // e.g. "./perfx".
        perfx_plugin_libroot = conf.getValue("perfx_plugin_libroot", System.getProperty("valvadex.home", ".") + "/perfx");
    }
}
