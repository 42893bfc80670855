package valvadex.agent.counter.task;

import valvadex.agent.counter.meter.MeterSQL;

/**
 * Sends the interval's SQL statements by connection (dbc) the same way.
 */
public class ServiceSql extends ServiceHttpCall {
	/**
	 * Same pack layout under category sql, with the list keyed dbc.
	 */
	public ServiceSql() {
		super("sql", "dbc", MeterSQL.getInstance());
	}
}
