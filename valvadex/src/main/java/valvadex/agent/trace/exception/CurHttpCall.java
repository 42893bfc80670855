package valvadex.agent.trace.exception;

/**
 * The HTTP call a failure happened in, copied off the context when the alert is queued.
 */
class CurHttpCall {
	String url;
	int urlhash, hosthash, port, status;
	/**
	 * A status of 0 means no answer came. The alert then leaves out the status and its reason.
	 */
	String status_reason;
}
