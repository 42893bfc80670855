package valvadex.agent.trace.exception;

/**
 * Alerts an exception that ended a transaction.
 */
class DoService {
	static final AlertLimit LIMIT = new AlertLimit();

	static void process(ExceptionAlert.Item item) {
		// The service is both the place and the whole where text.
		LIMIT.alert(item.arg.service_hash, "SERVICE_EXCEPTION", item.arg, item.arg.service_name);
	}

	static void resetIgnoreRecord(long base) {
		LIMIT.reset(base);
	}
}
