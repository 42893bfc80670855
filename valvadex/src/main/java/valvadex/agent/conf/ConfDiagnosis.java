/*
 * Holds the agent's diagnosis settings in static fields, which apply overwrites from the given
 * Configure using the same defaults as the initializers, so each call recomputes every field
 * rather than keeping earlier values.
 */
package valvadex.agent.conf;

import valvadex.agent.Configure;

public class ConfDiagnosis {

    public static boolean diagnosis_enabled = false;
    public static long diagnosis_interval = 60000L;
    public static boolean diagnosis_thread_dump_enabled = true;
    public static int diagnosis_thread_dump_count = 10000;
    public static String diagnosis_dir = System.getProperty("valvadex.home", ".") + "/diagnosis";

    public static void apply(Configure conf) {
        diagnosis_enabled = conf.getBoolean("diagnosis_enabled", false);
        diagnosis_interval = conf.getLong("diagnosis_interval", 60000L);
        // Intervals under one second are raised to 1000 ms, so a configured 200 ends up as 1000.
        if (diagnosis_interval < 1000L) {
            diagnosis_interval = 1000L;
        }
        diagnosis_thread_dump_enabled = conf.getBoolean("diagnosis_thread_dump_enabled", true);
        diagnosis_thread_dump_count = conf.getInt("diagnosis_thread_dump_count", 10000);
        // The default resolves against the valvadex.home system property, falling back to the
        // working directory, e.g. "./diagnosis".
        diagnosis_dir = conf.getValue("diagnosis_dir", System.getProperty("valvadex.home", ".") + "/diagnosis");
    }
}
