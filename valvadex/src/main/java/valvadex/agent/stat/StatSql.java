/*
 * Holds a TimeCount per service, SQL and connection-URL hash, sent each interval as six columns.
 */
package valvadex.agent.stat;

import valvadex.agent.conf.ConfStat;
import valvadex.lang.pack.TimeCount;

/**
 * SQL executions per service, statement and connection URL.
 */
public class StatSql extends StatTable<StatSql.Key, TimeCount> {
	private static StatSql instance;

	public static synchronized StatSql getInstance() {
		if (instance == null)
			instance = new StatSql();
		return instance;
	}

	record Key(int service, int sql, int dbc) {
	}

	StatSql() {
		super("sql", "service", "sql", "dbc", "count", "error", "time");
	}

	int max() {
		return ConfStat.stat_sql_max_count;
	}

	/**
	 * Returns the live counter for the caller to update, or null when the table is full and the
	 * key is new, so callers must check for null.
	 */
	public TimeCount getService(int service, int sql, int dbc) {
		return intern(new Key(service, sql, dbc));
	}

	void row(Key k, TimeCount v, long[] r) {
		long[] x = { k.service, k.sql, k.dbc, v.count, v.error, v.time };
		System.arraycopy(x, 0, r, 0, x.length);
	}
}
