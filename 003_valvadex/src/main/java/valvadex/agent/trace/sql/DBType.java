package valvadex.agent.trace.sql;

/**
 * Database types by number, as named in JDBC URLs.
 */
public class DBType {
	private static final String[] NAMES = { "unknown", "oracle", "mysql", "mariadb", "postgresql", "sqlserver", "db2",
			"tibero", "altibase", "cubrid", "h2", "hsqldb", "derby" };

	public static String getString(int type) {
		return type > 0 && type < NAMES.length ? NAMES[type] : NAMES[0];
	}

	/**
	 * The type named between colons, so wrapped URLs such as jdbc:p6spy:mysql: are known too.
	 */
	public static int getType(String url) {
		String u = url == null ? "" : url.toLowerCase();
		for (int i = 1; i < NAMES.length; i++) {
			if (u.contains(":" + NAMES[i] + ":"))
				return i;
		}
		return 0;
	}
}
