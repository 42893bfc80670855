package valvadex.agent.trace;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Counts the transactions sampling left out, so the counters can scale up what was measured.
 */
public class TraceSamplingManager {
	private static TraceSamplingManager instance;

	public static synchronized TraceSamplingManager getInstance() {
		if (instance == null)
			instance = new TraceSamplingManager();
		return instance;
	}

	private final AtomicInteger count = new AtomicInteger();

	public int getCountAndReset() {
		return count.getAndSet(0);
	}
}
