/*
 * Holds the transaction tracing settings as static fields and reloads them all in apply from a
 * Configure, each default equal to its field's initializer. Two kinds of derived value are built
 * there too: the hash of the HTTP-client position string, and three IntSets of String hash codes
 * made by hashSet from comma-separated name lists. Code that tests membership in those sets must
 * hash a name with String.hashCode to match, and each apply replaces the sets with new objects
 * rather than changing them in place.
 */
package valvadex.agent.conf;

import valvadex.agent.Configure;
import valvadex.util.HashUtil;
import valvadex.util.IntSet;

public class ConfTrace {
	public static boolean trace_send_enabled = true;
	public static boolean trace_zip_enabled = false;
	public static int trace_basetime = 0;
	public static boolean auto_trace_basetime = false;
	public static boolean trace_concern_error_enabled = true;
	public static boolean trace_sampling_enabled = false;
	public static boolean debug_trace_sampling = false;
	public static int trace_sampling_tps = 100;
	public static int _trace_collecting_mode = 0;
	public static boolean trace_jakarta_servlet_enabled = true;
	public static boolean trace_javax_servlet_enabled = true;
	public static boolean trace_newname_safe_enabled = false;
	public static boolean trace_origin_url_enabled = false;
	public static boolean trace_exception_overwrite_enabled = false;
	public static boolean trace_httpc_resource_enabled = false;
	public static int trace_error_httpc_time_max = 30000;
	public static String trace_position_httpc = "";
	public static int _trace_position_httpc_hash = 0;
	public static int trace_reactor_count = 100;
	public static boolean trace_sql_param_enabled = true;
	public static boolean trace_connection_leak_enabled = true;
	public static boolean trace_statement_leak_enabled = false;
	public static int trace_txsplit_queue_size = 1000;
	public static boolean trace_thread_id_enabled = false;
	public static boolean trace_thread_name_enabled = false;
	public static boolean trace_spring_async_annotation_activetx_list_enabled = true;
	public static boolean trace_spring_async_annotation_activetx_counter_enabled = true;
	public static boolean txtext_txname_enabled = false;
	public static int trace_active_transaction_yellow_time = 3000;
	public static int trace_active_transaction_red_time = 8000;
	public static boolean trace_txsplit_enabled = false;
	public static int trace_txsplit_max_steps = 1000;
	public static IntSet trace_biz_exceptions = new IntSet();
	public static IntSet trace_ignore_exceptions = new IntSet();
	public static IntSet trace_ignore_error_services = new IntSet();

	public static void apply(Configure conf) {
		trace_send_enabled = conf.getBoolean("trace_send_enabled", true);
		trace_zip_enabled = conf.getBoolean("trace_zip_enabled", false);
		trace_basetime = conf.getInt("trace_basetime", 0);
		auto_trace_basetime = conf.getBoolean("auto_trace_basetime", false);
		trace_concern_error_enabled = conf.getBoolean("trace_concern_error_enabled", true);
		trace_sampling_enabled = conf.getBoolean("trace_sampling_enabled", false);
		debug_trace_sampling = conf.getBoolean("debug_trace_sampling", false);
		trace_sampling_tps = conf.getInt("trace_sampling_tps", 100);
		// The key is trace_collecting_mode; only the field carries the leading underscore.
		_trace_collecting_mode = conf.getInt("trace_collecting_mode", 0);
		trace_jakarta_servlet_enabled = conf.getBoolean("trace_jakarta_servlet_enabled", true);
		trace_javax_servlet_enabled = conf.getBoolean("trace_javax_servlet_enabled", true);
		trace_newname_safe_enabled = conf.getBoolean("trace_newname_safe_enabled", false);
		trace_origin_url_enabled = conf.getBoolean("trace_origin_url_enabled", false);
		trace_exception_overwrite_enabled = conf.getBoolean("trace_exception_overwrite_enabled", false);
		trace_httpc_resource_enabled = conf.getBoolean("trace_httpc_resource_enabled", false);
		trace_error_httpc_time_max = conf.getInt("trace_error_httpc_time_max", 30000);
		trace_position_httpc = conf.getValue("trace_position_httpc", "");
		// Computed with HashUtil.hash, while hashSet uses String.hashCode, so match each against
		// values hashed the same way; an empty string leaves 0 to mean no position is set.
		_trace_position_httpc_hash = trace_position_httpc.length() == 0 ? 0 : HashUtil.hash(trace_position_httpc);
		trace_reactor_count = conf.getInt("trace_reactor_count", 100);
		trace_sql_param_enabled = conf.getBoolean("trace_sql_param_enabled", true);
		trace_connection_leak_enabled = conf.getBoolean("trace_connection_leak_enabled", true);
		trace_statement_leak_enabled = conf.getBoolean("trace_statement_leak_enabled", false);
		trace_txsplit_queue_size = conf.getInt("trace_txsplit_queue_size", 1000);
		trace_thread_id_enabled = conf.getBoolean("trace_thread_id_enabled", false);
		trace_thread_name_enabled = conf.getBoolean("trace_thread_name_enabled", false);
		trace_spring_async_annotation_activetx_list_enabled = conf
				.getBoolean("trace_spring_async_annotation_activetx_list_enabled", true);
		trace_spring_async_annotation_activetx_counter_enabled = conf
				.getBoolean("trace_spring_async_annotation_activetx_counter_enabled", true);
		txtext_txname_enabled = conf.getBoolean("txtext_txname_enabled", false);
		trace_active_transaction_yellow_time = conf.getInt("trace_active_transaction_yellow_time", 3000);
		trace_active_transaction_red_time = conf.getInt("trace_active_transaction_red_time", 8000);
		trace_txsplit_enabled = conf.getBoolean("trace_txsplit_enabled", false);
		// Unlike the other reads, this one passes a third argument, 1, to getInt.
		trace_txsplit_max_steps = conf.getInt("trace_txsplit_max_steps", 1000, 1);
		// Each list is rebuilt as a new IntSet, so names removed from the configuration drop out
		// of the set on the next apply.
		trace_biz_exceptions = hashSet(conf.getValue("trace_biz_exceptions", ""));
		trace_ignore_exceptions = hashSet(conf.getValue("trace_ignore_exceptions", ""));
		trace_ignore_error_services = hashSet(conf.getValue("trace_ignore_error_services", ""));
	}

	/**
	 * The String hash codes of the comma-separated names.
	 */
	private static IntSet hashSet(String names) {
		// A blank or all-comma value gives an empty set, since every piece that trims to nothing
		// is skipped; e.g. "a, ,b" gives the hash codes of a and b.
		IntSet set = new IntSet();
		for (String s : names.split(",")) {
			if (s.trim().length() > 0) {
				// Stores the trimmed name's String.hashCode, so " Foo" and "Foo" land on one
				// entry, and so do two different names with equal hash codes.
				set.put(s.trim().hashCode());
			}
		}
		return set;
	}
}
