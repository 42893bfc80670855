package valvadex.agent.trace.sql;

/**
 * Database types by number, as named in JDBC URLs.
 */
public class DBType {
	private static final String[] NAMES = { "unknown", "oracle", "mysql", "mariadb", "postgresql", "sqlserver", "db2",
			"tibero", "altibase", "cubrid", "h2", "hsqldb", "derby" };

	/**
	 * Zero, negative or too large numbers all give "unknown"; this never throws.
	 */
	public static String getString(int type) {
		return type > 0 && type < NAMES.length ? NAMES[type] : NAMES[0];
	}
}
