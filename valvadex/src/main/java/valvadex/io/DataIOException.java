package valvadex.io;

/**
 * Unchecked so readers and writers can be used without throws clauses; the I/O error, if any, is
 * the cause.
 */
public class DataIOException extends RuntimeException {
	public DataIOException(String message) {
		super(message);
	}

	/**
	 * The IOException itself is the cause, so its message and stack trace stay reachable.
	 */
	public DataIOException(Throwable cause) {
		super(cause);
	}
}
