package valvadex.notice;

/**
 * Errors the agent itself finds in a transaction. Each is one shared instance without a stack.
 */
public class VALVADEX_ERROR extends Throwable {
	/**
	 * Each instance is built once and shared, so every throw of one kind is the same object.
	 */
	public static final VALVADEX_ERROR connection_not_close = new VALVADEX_ERROR("Connection not closed");
	public static final VALVADEX_ERROR stmt_not_close = new VALVADEX_ERROR("Statement not closed");
	public static final VALVADEX_ERROR custom_leak = new VALVADEX_ERROR("Resource not released");
	public static final VALVADEX_ERROR lost_trace = new VALVADEX_ERROR("Transaction timed out and was ended by the agent");

	private VALVADEX_ERROR(String message) {
		// No cause, and suppression and stack trace are off, so the shared instances carry no
		// frames from any thrower.
		super(message, null, false, false);
	}
}
