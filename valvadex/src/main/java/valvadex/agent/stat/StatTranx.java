/*
 * Keeps one TransactionRec per service hash for the interval and sends it as eighteen columns when
 * StatTable flushes, with the service hash first.
 */
package valvadex.agent.stat;

import valvadex.agent.conf.ConfStat;
import valvadex.lang.pack.TransactionRec;

/**
 * Per-service totals of the interval, filled by DataProfileAgent.
 */
public class StatTranx extends StatTable<Integer, TransactionRec> {
	private static StatTranx instance;

	public static synchronized StatTranx getInstance() {
		if (instance == null)
			instance = new StatTranx();
		return instance;
	}

	StatTranx() {
		super("tx", "service", "count", "error", "time_sum", "time_max", "time_min", "time_sqr_sum",
				"apdex_satisfied", "apdex_tolerated", "drop_profile", "sql_count", "sql_time", "sql_fetch",
				"sql_fetch_time", "httpc_count", "httpc_time", "malloc_sum", "cpu_sum");
	}

	int max() {
		return ConfStat.stat_tx_max_count;
	}

	/**
	 * Replaces StatTable's default TimeCount, so each new service gets a TransactionRec.
	 */
	TransactionRec create(Integer key) {
		return new TransactionRec();
	}

	/**
	 * Null once stat_tx_max_count services are held and this one is new.
	 */
	public TransactionRec getService(int service) {
		return intern(service);
	}

	/**
	 * Each value must sit at the same index as its column name in the constructor.
	 */
	void row(Integer k, TransactionRec v, long[] r) {
		long[] x = { k, v.count, v.error, v.time_sum, v.time_max, v.time_min, v.time_sqr_sum, v.apdex_satisfied,
				v.apdex_tolerated, v.drop_profile, v.sql_count, v.sql_time, v.sql_fetch, v.sql_fetch_time,
				v.httpc_count, v.httpc_time, v.malloc_sum, v.cpu_sum };
		System.arraycopy(x, 0, r, 0, x.length);
	}
}
