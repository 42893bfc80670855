/*
 * Holds settings for the log watcher and the log sink in public static fields, which apply
 * recomputes from a Configure on each call. Several flags take their defaults from flags read
 * earlier in apply: per-source sink flags follow logsink_enabled, the per-kind rt flags follow
 * logsink_rt_enabled, and zip and rt are forced off while logsink_enabled is false, so that master
 * key must be read before them. The logsink_tags JSON string is turned into key/value pairs by
 * parseLogSinkTags, which caches the raw string to skip reparsing unchanged input.
 */
package valvadex.agent.conf;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import valvadex.agent.Configure;
import valvadex.org.json.JSONObject;

public class ConfLogSink {
    public static boolean watchlog_enabled = false;

    public static long watchlog_check_interval = 2000;
    public static int watchlog_read_count = 8;
    public static int watchlog_send_count = 1;

    public static int watchlog_buffer_size = (1024 * 128);
    // LogSink

    public static boolean logsink_enabled = false;
    /**
     * These initializers copy logsink_enabled once at class load, when it is false; afterwards
     * apply sets each source flag from its own key, defaulting to the freshly read
     * logsink_enabled.
     */
    public static boolean logsink_stdout_enabled = logsink_enabled;
    public static boolean logsink_stderr_enabled = logsink_enabled;
    public static boolean logsink_logback_enabled = logsink_enabled;
    public static boolean logsink_log4j_enabled = logsink_enabled;
    public static boolean logsink_tomcat_enabled = logsink_enabled;
    public static boolean logsink_custom_enabled = logsink_enabled;

    public static boolean logsink_logapi_enabled = logsink_enabled;
    public static boolean logsink_logger_util_enabled = false;

    //LogSink Queue
    public static int logsink_queue_size = 1000;

    public static boolean debug_logsink_enabled = false;

    public static int logsink_line_size = 512;
    public static int logsink_limit_content_log_silent_time = 1000;
    public static int logsink_limit_content_alert_silent_time = 10000;
    public static boolean logsink_limit_content_enabled = false;
    public static boolean debug_logsink_limit_content_enabled = true;
    public static boolean logsink_limit_content_alert_enabled = false;
    public static int logsink_limit_content_length = 1000000;

    public static int debug_logsink_line_limit = 0;

    public static boolean logsink_zip_enabled = true;
    public static int logsink_max_buffer_size = (1024 * 64);
    public static int logsink_max_wait_time = 2000;
    public static int logsink_zip_min_size = 100;
    public static boolean debug_logsink_zip_enabled = false;
    /**
     * Each element is a two-item array of tag key and value text; parseLogSinkTags replaces the
     * whole list rather than editing it, so a caller holding an earlier reference keeps an
     * unchanged list.
     */
    public static List<String[]> logsink_tags = new ArrayList<String[]>();
    public static boolean _has_logsink_tags_ = false;
    /**
     * Last raw logsink_tags value parsed, used to detect an unchanged setting.
     */
    private static String logsink_tags_str = "";

    public static int logsink_zip_defer_time = 30000;
    public static String logsink_category_log4j = "AppLog";
    public static String logsink_category_logback = "AppLog";
    public static String logsink_category_custom = "AppLog";
    public static String logsink_category_stderr = "AppStdErr";
    public static String logsink_category_stdout = "AppStdOut";
    public static String logsink_category_tomcat = "AppServer";

    public static boolean logsink_rt_enabled = false;
    public static boolean logsink_rt_dbc_ok_enabled = logsink_rt_enabled;
    public static boolean logsink_rt_dbc_error_enabled = logsink_rt_enabled;
    public static boolean logsink_rt_httpc_ok_enabled = logsink_rt_enabled;
    public static boolean logsink_rt_httpc_error_enabled = logsink_rt_enabled;
    public static boolean logsink_rt_socket_enabled = logsink_rt_enabled;
    public static long logsink_rt_error_interval = 5000;
    public static long logsink_rt_ok_interval = 30000;

    public static boolean logsink_trace_enabled = false;
    public static boolean logsink_trace_txid_enabled = true;
    public static boolean logsink_trace_mtid_enabled = true;
    public static boolean logsink_trace_custid_enabled = true;
    public static boolean logsink_trace_login_enabled = false;
    public static boolean logsink_trace_httphost_enabled = false;
    public static boolean logsink_high_secure_enabled=false;
    public static boolean log_append_trace_enabled=false;

    public static void apply(Configure conf) {
        watchlog_enabled = conf.getBoolean("watchlog_enabled", false);
        watchlog_check_interval = conf.getLong("watchlog_check_interval", 2000L);
        watchlog_read_count = conf.getInt("watchlog_read_count", 4);
        // Zero or negative counts are raised to 1.
        if (watchlog_read_count < 1) watchlog_read_count = 1;
        watchlog_send_count = conf.getInt("watchlog_send_count", 1);
        watchlog_buffer_size = conf.getInt("watchlog_buffer_size", 1024 * 128);

        logsink_enabled = conf.getBoolean("logsink_enabled", false);
        // Each source flag defaults to the master switch, so with logsink_enabled=true and only
        // logsink_stderr_enabled=false set, stdout, logback, log4j, tomcat, custom and logapi are
        // on and stderr is off.
        logsink_stdout_enabled = conf.getBoolean("logsink_stdout_enabled", logsink_enabled);
        logsink_stderr_enabled = conf.getBoolean("logsink_stderr_enabled", logsink_enabled);
        logsink_logback_enabled = conf.getBoolean("logsink_logback_enabled", logsink_enabled);
        logsink_log4j_enabled = conf.getBoolean("logsink_log4j_enabled", logsink_enabled);
        logsink_tomcat_enabled = conf.getBoolean("logsink_tomcat_enabled", logsink_enabled);
        logsink_custom_enabled = conf.getBoolean("logsink_custom_enabled", logsink_enabled);
        logsink_logapi_enabled = conf.getBoolean("logsink_logapi_enabled", logsink_enabled);
        logsink_logger_util_enabled = conf.getBoolean("logsink_logger_util_enabled", false);

        logsink_queue_size = conf.getInt("logsink_queue_size", 1000);
        logsink_line_size = conf.getInt("logsink_line_size", 512);
        logsink_limit_content_enabled = conf.getBoolean("logsink_limit_content_enabled", false);
        logsink_limit_content_log_silent_time = conf.getInt("logsink_limit_content_log_silent_time", 1000);
        logsink_limit_content_alert_silent_time = conf.getInt("logsink_limit_content_alert_silent_time", 10000);
        debug_logsink_limit_content_enabled = conf.getBoolean("debug_logsink_limit_content_enabled", true);
        logsink_limit_content_alert_enabled = conf.getBoolean("logsink_limit_content_alert_enabled", false);
        logsink_limit_content_length = conf.getInt("logsink_limit_content_length", 1000000);
        debug_logsink_enabled = conf.getBoolean("debug_logsink_enabled", false);
        debug_logsink_line_limit = conf.getInt("debug_logsink_line_limit", 0);

        // Zip is on only when the sink itself is on, whatever logsink_zip_enabled says.
        logsink_zip_enabled = logsink_enabled && conf.getBoolean("logsink_zip_enabled", true);
        logsink_max_buffer_size = conf.getInt("logsink_max_buffer_size", 1024 * 64);
        logsink_max_wait_time = conf.getInt("logsink_max_wait_time", 2000);
        logsink_zip_min_size = conf.getInt("logsink_zip_min_size", 100);
        debug_logsink_zip_enabled = conf.getBoolean("debug_logsink_zip_enabled", false);

        logsink_zip_defer_time = conf.getInt("logsink_zip_defer_time", 30 * 1000);

        logsink_category_log4j = conf.getValue("logsink_category_log4j", "AppLog");
        logsink_category_logback = conf.getValue("logsink_category_logback", "AppLog");
        logsink_category_custom = conf.getValue("logsink_category_custom", "AppLog");

        logsink_category_stdout = conf.getValue("logsink_category_stdout", "AppStdOut");
        logsink_category_stderr = conf.getValue("logsink_category_stderr", "AppStdErr");
        logsink_category_tomcat = conf.getValue("logsink_category_tomcat", "AppServer");

        // Runs on every apply, but the parse is skipped when the string matches the cached one.
        parseLogSinkTags(conf);

        // Every rt flag is ANDed with logsink_enabled, and this one must be set before the
        // per-kind flags that default to it, so logsink_enabled=true, logsink_rt_enabled=true and
        // logsink_rt_socket_enabled=false leave dbc and httpc on and socket off.
        logsink_rt_enabled = logsink_enabled && conf.getBoolean("logsink_rt_enabled", false);
        logsink_rt_dbc_ok_enabled = logsink_enabled && conf.getBoolean("logsink_rt_dbc_ok_enabled", logsink_rt_enabled);
        logsink_rt_dbc_error_enabled = logsink_enabled && conf.getBoolean("logsink_rt_dbc_error_enabled", logsink_rt_enabled);
        logsink_rt_httpc_ok_enabled = logsink_enabled && conf.getBoolean("logsink_rt_httpc_ok_enabled", logsink_rt_enabled);
        logsink_rt_httpc_error_enabled = logsink_enabled && conf.getBoolean("logsink_rt_httpc_error_enabled", logsink_rt_enabled);
        logsink_rt_socket_enabled = logsink_enabled && conf.getBoolean("logsink_rt_socket_enabled", logsink_rt_enabled);
        logsink_rt_error_interval = conf.getLong("logsink_rt_error_interval", 5000L);
        logsink_rt_ok_interval = conf.getLong("logsink_rt_ok_interval", 30000L);

        logsink_trace_txid_enabled = conf.getBoolean("logsink_trace_txid_enabled", true);
        logsink_trace_mtid_enabled = conf.getBoolean("logsink_trace_mtid_enabled", true);
        logsink_trace_custid_enabled = conf.getBoolean("logsink_trace_custid_enabled", true);
        logsink_trace_login_enabled = conf.getBoolean("logsink_trace_login_enabled", false);
        logsink_trace_httphost_enabled = conf.getBoolean("logsink_trace_httphost_enabled", false);
        // Either logtag_txid_enabled or logtag_mtid_enabled makes logsink_trace_enabled default to
        // true.
        if (conf.getBoolean("logtag_txid_enabled", false)) {
            logsink_trace_enabled = conf.getBoolean("logsink_trace_enabled", true);
        } else {
            logsink_trace_enabled = conf.getBoolean("logsink_trace_enabled", false);
        }
        if (conf.getBoolean("logtag_mtid_enabled", false)) {
            logsink_trace_enabled = conf.getBoolean("logsink_trace_enabled", true);
        } else {
            // Passing the value from the txid branch as the default keeps a true earned from
            // logtag_txid_enabled when logtag_mtid_enabled is off; an explicit
            // logsink_trace_enabled key still wins in both branches.
            logsink_trace_enabled = conf.getBoolean("logsink_trace_enabled", logsink_trace_enabled);
        }
        logsink_high_secure_enabled=conf.getBoolean("logsink_high_secure_enabled", false);
        log_append_trace_enabled=conf.getBoolean("log_append_trace_enabled", false);
    }

    private static void parseLogSinkTags(Configure conf) {
        // The one-argument getValue result is checked for null below, so an absent key is handled
        // like an empty one.
        String tags = conf.getValue("logsink_tags");
        // A missing or empty setting clears the cache and the flag, and only allocates a new empty
        // list when the current one has entries.
        if (tags == null || tags.length() == 0) {
            _has_logsink_tags_ = false;
            logsink_tags_str = "";
            if (logsink_tags.size() > 0) {
                logsink_tags = new ArrayList<String[]>();
            }
            return;
        }
        // An unchanged string keeps the existing list and flag as they are.
        if (tags.equals(logsink_tags_str)) {
            return;
        }
        // The string is cached before parsing, so malformed JSON is not parsed again until the
        // setting changes.
        logsink_tags_str = tags;

        // logsink_tags is a JSON object; each key/value pair becomes one tag
        List<String[]> out = new ArrayList<String[]>();
        // Any failure during parsing is swallowed: a string that is not a JSON object yields an
        // empty list, and _has_logsink_tags_ becomes false.
        try {
            // For example {"env":"prod","zone":1} yields ["env","prod"] and ["zone","1"], since
            // non-string values go through toString.
            JSONObject obj = new JSONObject(logsink_tags_str);
            Iterator<String> itr = obj.keys();
            while (itr.hasNext()) {
                String key = itr.next();
                Object value = obj.opt(key);
                if (value != null) {
                    out.add(new String[]{key, value.toString()});
                }
            }
        } catch (Throwable e) {
        }

        logsink_tags = out;
        // Set after the list is stored, and true only when at least one pair was collected.
        _has_logsink_tags_ = out.size() > 0;
    }
}
