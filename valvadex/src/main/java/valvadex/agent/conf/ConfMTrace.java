/*
 * Holds the multi-transaction tracing switches and the header names they use as static fields,
 * which apply reloads from a Configure with defaults equal to the initializers. The spec string is
 * also kept as a hash, recomputed on every apply so the string and its hash stay in step.
 */
package valvadex.agent.conf;

import valvadex.agent.Configure;
import valvadex.util.HashUtil;

/**
 * Multi-transaction tracing: the headers that carry a transaction's ids to the service it calls.
 */
public class ConfMTrace {
	public static boolean mtrace_enabled = false;
	public static boolean mtid_mtrace_enabled = true;
	public static boolean stat_mtrace_enabled = false;
	public static boolean mtrace_traceparent_enabled = false;
	public static int mtrace_basetime = 3000;
	public static int mtrace_auto_tps = 0;
	public static String mtrace_spec = "";
	public static int mtrace_spec_hash = 0;
	public static String _trace_mtrace_poid_key = "x-valvadex-poid";
	public static String _trace_mtrace_spec_key1 = "x-valvadex-spec";
	public static String _trace_mtrace_caller_key = "x-valvadex-caller";
	public static String _trace_mtrace_traceparent_key = "traceparent";

	public static void apply(Configure conf) {
		mtrace_enabled = conf.getBoolean("mtrace_enabled", false);
		mtid_mtrace_enabled = conf.getBoolean("mtid_mtrace_enabled", true);
		stat_mtrace_enabled = conf.getBoolean("stat_mtrace_enabled", false);
		mtrace_traceparent_enabled = conf.getBoolean("mtrace_traceparent_enabled", false);
		mtrace_basetime = conf.getInt("mtrace_basetime", 3000);
		mtrace_auto_tps = conf.getInt("mtrace_auto_tps", 0);
		mtrace_spec = conf.getValue("mtrace_spec", "");
		// An empty spec keeps hash 0 instead of being hashed, so 0 stands for no spec.
		mtrace_spec_hash = mtrace_spec.length() == 0 ? 0 : HashUtil.hash(mtrace_spec);
		// The header keys are read under names without the _trace_ prefix of their fields, e.g.
		// mtrace_poid_key sets _trace_mtrace_poid_key.
		_trace_mtrace_poid_key = conf.getValue("mtrace_poid_key", "x-valvadex-poid");
		_trace_mtrace_spec_key1 = conf.getValue("mtrace_spec_key1", "x-valvadex-spec");
		_trace_mtrace_caller_key = conf.getValue("mtrace_caller_key", "x-valvadex-caller");
		_trace_mtrace_traceparent_key = conf.getValue("mtrace_traceparent_key", "traceparent");
	}
}
