package valvadex.util;

/** Runs a costly call at most once per interval and returns the last result in between. */
public class DeferredRun<T> {
	public interface Exec<T> {
		T call();
	}

	private final Exec<T> exec;
	/**
	 * last starts at 0, so the first call always runs exec.
	 */
	private long interval, last;
	private T value;

	public DeferredRun(Exec<T> exec, long interval, T initial) {
		this.exec = exec;
		this.interval = interval;
		this.value = initial;
	}

	public void setInterval(long interval) {
		this.interval = interval;
	}

	public synchronized T call() {
		long now = System.currentTimeMillis();
		// Uses the wall clock. If the clock is set back, no run happens until it catches up.
		if (now - last >= interval) {
			last = now;
			// If exec throws, value keeps its old contents but last has already moved, so the next
			// attempt waits a full interval.
			value = exec.call();
		}
		return value;
	}
}
