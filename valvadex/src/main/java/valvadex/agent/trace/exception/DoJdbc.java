/*
 * Builds the service, SQL text and any error code into a text, then alerts through its own limit,
 * keyed by service hash.
 */
package valvadex.agent.trace.exception;

/**
 * Alerts a failed SQL statement.
 */
class DoJdbc {
	static final AlertLimit LIMIT = new AlertLimit();

	static void process(ExceptionAlert.Item item) {
		String where = item.arg.service_name + "\n" + item.sqltext;
		// A zero error code is left out.
		if (item.sqlErrCode != 0)
			where += "\nSQL error code " + item.sqlErrCode;
		LIMIT.alert(item.arg.service_hash, "SQL_EXCEPTION", item.arg, where);
	}

	static void resetIgnoreRecord(long base) {
		LIMIT.reset(base);
	}
}
