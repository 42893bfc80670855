/*
 * Holds statistics settings in static fields that apply overwrites from a Configure on every call.
 * The domain, login, referer, overall, ip and useragent switches are ANDed with conf.enabled, so
 * turning that off disables them regardless of their own keys, while the max-count limits and the
 * sql v2, 1m, zip, ipurl and status url switches are read without that gate.
 */
package valvadex.agent.conf;

import valvadex.agent.Configure;

public class ConfStat {

    public static boolean stat_domain_enabled = false;
    public static int stat_domain_max_count = 5000;
    public static boolean stat_login_enabled = false;
    public static int stat_login_max_count = 5000;
    public static boolean stat_referer_enabled = false;
    public static int stat_referer_max_count = 5000;
    public static int stat_tx_max_count = 10000;
    public static int stat_sql_max_count = 5000;
    public static int stat_httpc_max_count = 5000;

    public static int stat_error_max_count = 5000;

    public static int stat_useragent_max_count = 500;
    public static boolean stat_enabled = true;
    public static boolean stat_ip_enabled = true;
    public static boolean stat_useragent_enabled = true;
    public static boolean debug_stat_enabled = false;
    /**
     * Stored as a byte, so apply narrows the configured int with a cast.
     */
    public static byte stat_service_version = 4;
    public static boolean stat_sql_v2_enabled = false;
    public static boolean stat_1m_enabled = false;
    public static boolean stat_zip_enabled = true;

    public static int stat_ipurl_max_count = 10000;
    public static boolean stat_ipurl_enabled = false;

    public static int stat_status_url_max_count = 10000;
    public static boolean stat_status_url_enabled = false;

    public static void apply(Configure conf) {
        // With conf.enabled false this is false even when stat_domain_enabled=true is configured;
        // the max count below is still read.
        stat_domain_enabled = conf.enabled && conf.getBoolean("stat_domain_enabled", false);
        stat_domain_max_count = conf.getInt("stat_domain_max_count", 5000);
        stat_login_enabled = conf.enabled && conf.getBoolean("stat_login_enabled", false);
        stat_login_max_count = conf.getInt("stat_login_max_count", 5000);
        stat_referer_enabled = conf.enabled && conf.getBoolean("stat_referer_enabled", false);
        stat_referer_max_count = conf.getInt("stat_referer_max_count", 5000);
        stat_tx_max_count = conf.getInt("stat_tx_max_count", 10000);
        stat_sql_max_count = conf.getInt("stat_sql_max_count", 5000);
        stat_httpc_max_count = conf.getInt("stat_httpc_max_count", 5000);
        stat_error_max_count = conf.getInt("stat_error_max_count", 5000);
        stat_useragent_max_count = conf.getInt("stat_useragent_max_count", 500);
        // stat_enabled defaults to true but, like the ip and useragent switches, still needs
        // conf.enabled.
        stat_enabled = conf.enabled && conf.getBoolean("stat_enabled", true);
        stat_ip_enabled = conf.enabled && conf.getBoolean("stat_ip_enabled", true);
        stat_useragent_enabled = conf.enabled && conf.getBoolean("stat_useragent_enabled", true);
        debug_stat_enabled = conf.getBoolean("debug_stat_enabled", false);
        // The cast keeps only the low eight bits: 4 stays 4, but 260 becomes 4 and 200 becomes
        // -56.
        stat_service_version = (byte) conf.getInt("stat_service_version", 4);
        stat_sql_v2_enabled = conf.getBoolean("stat_sql_v2_enabled", false);
        stat_1m_enabled = conf.getBoolean("stat_1m_enabled", false);
        stat_zip_enabled = conf.getBoolean("stat_zip_enabled", true);

        stat_ipurl_max_count = conf.getInt("stat_ipurl_max_count", 10000);
        stat_ipurl_enabled = conf.getBoolean("stat_ipurl_enabled", false);

        stat_status_url_max_count = conf.getInt("stat_status_url_max_count", 10000);
        stat_status_url_enabled = conf.getBoolean("stat_status_url_enabled", false);
    }
}
