package valvadex.agent.trace;

import java.util.concurrent.atomic.AtomicInteger;

import valvadex.agent.conf.ConfTrace;

/**
 * With trace_sampling_enabled, up to trace_sampling_tps transactions a second are traced; the
 * others are counted, so the counters can scale up what was measured.
 */
public class TraceSamplingManager {
	private static TraceSamplingManager instance;

	public static synchronized TraceSamplingManager getInstance() {
		if (instance == null)
			instance = new TraceSamplingManager();
		return instance;
	}

	private final AtomicInteger count = new AtomicInteger();
	private long second;
	private int inSecond;

	public synchronized boolean isSampled() {
		long now = System.currentTimeMillis() / 1000;
		// The window is the wall-clock second. A burst across a boundary can pass up to twice the
		// tps in under a second.
		if (now != second) {
			second = now;
			inSecond = 0;
		}
		// A tps of 0 or less traces nothing.
		if (inSecond < ConfTrace.trace_sampling_tps) {
			inSecond++;
			return true;
		}
		// count is atomic, so getCountAndReset needs no lock.
		count.incrementAndGet();
		return false;
	}

	public int getCountAndReset() {
		return count.getAndSet(0);
	}
}
