package valvadex.agent.counter.meter;

// SQL statements of the interval by connection (dbc) hash, fed by the JDBC tracing
public class MeterSQL extends MeterHTTPC {
	/**
	 * A separate instance from MeterHTTPC's, so SQL and HTTP counts never share a table.
	 */
	private static MeterSQL instance;

	public static synchronized MeterSQL getInstance() {
		if (instance == null)
			instance = new MeterSQL();
		return instance;
	}
}
