package valvadex.lang;

/**
 * Numeric thread state codes sent with active transactions.
 */
public class ThreadStateEnum {
	// The Thread.State order is fixed by the JDK: NEW 0, RUNNABLE 1, BLOCKED 2, WAITING 3,
	// TIMED_WAITING 4, TERMINATED 5.
	public static int getState(Thread t) {
		// This is a snapshot; the thread may change state right after it is read.
		return t.getState().ordinal();
	}
}
