/*
 * Builds the service, URL, port and any status into a text, then alerts through its own limit,
 * keyed by URL hash.
 */
package valvadex.agent.trace.exception;

/**
 * Alerts a failed outgoing HTTP call.
 */
class DoHttpCall {
	static final AlertLimit LIMIT = new AlertLimit();

	static void process(ExceptionAlert.Item item) {
		CurHttpCall h = item.httpc;
		String where = item.arg.service_name + "\n" + h.url + " port=" + h.port;
		// The status appears only when an answer came.
		if (h.status != 0)
			where += " status=" + h.status + " " + h.status_reason;
		LIMIT.alert(h.urlhash, "HTTPC_EXCEPTION", item.arg, where);
	}

	static void resetIgnoreRecord(long base) {
		LIMIT.reset(base);
	}
}
