/*
 * Holds OpenMx settings in static fields that apply refreshes from a Configure; tx status
 * reporting stays off unless openmx_enabled is on, whatever its own key says.
 */
package valvadex.agent.conf;

import valvadex.agent.Configure;

public class ConfOpenMx {
    public static boolean openmx_enabled = false;
    public static boolean debug_openmx_enabled = false;
    public static int openmx_interval = 10000;
    public static boolean openmx_tx_status_enabled = false;

    public static void apply(Configure conf) {
        openmx_enabled = conf.getBoolean("openmx_enabled", false);
        openmx_tx_status_enabled = openmx_enabled && conf.getBoolean("openmx_tx_status_enabled", false);
        debug_openmx_enabled = conf.getBoolean("debug_openmx_enabled", false);
        openmx_interval = conf.getInt("openmx_interval", 10000);
    }
}
