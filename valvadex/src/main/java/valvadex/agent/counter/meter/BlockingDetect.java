package valvadex.agent.counter.meter;

import java.util.Enumeration;

import valvadex.agent.conf.ConfThrottle;
import valvadex.agent.trace.Alert;
import valvadex.util.IntKeyLinkedMap;

/**
 * Services whose transactions took blocking_detect_time or longer, told as one event per counter
 * cycle.
 */
public class BlockingDetect {
	private static BlockingDetect instance;

	public static synchronized BlockingDetect getInstance() {
		if (instance == null)
			instance = new BlockingDetect();
		return instance;
	}

	static class Slow {
		String name;
		int count, max;
	}

	private IntKeyLinkedMap<Slow> table = newTable();

	/**
	 * create supplies an empty Slow for a hash seen for the first time. The table is limited with
	 * setMax(100).
	 */
	private static IntKeyLinkedMap<Slow> newTable() {
		return new IntKeyLinkedMap<Slow>() {
			@Override
			protected Slow create(int key) {
				return new Slow();
			}
		}.setMax(100);
	}

	/**
	 * Keyed by hash. The name is overwritten by the latest call, while count and max accumulate
	 * until save.
	 */
	public synchronized void add(int hash, String name, long endTime, int elapsed) {
		Slow s = table.intern(hash);
		s.name = name;
		s.count++;
		s.max = Math.max(s.max, elapsed);
	}

	/**
	 * Sends what was recorded since the last call and starts over.
	 */
	public void save() {
		IntKeyLinkedMap<Slow> t;
		// The table is swapped under the lock, so an add made while the text is built goes into
		// the new table and is neither lost nor counted twice.
		synchronized (this) {
			if (table.size() == 0)
				return;
			t = table;
			table = newTable();
		}
		// Formatting and sending happen outside the lock, so add is not blocked meanwhile.
		StringBuilder sb = new StringBuilder("Transactions over " + ConfThrottle.blocking_detect_time + " ms:");
		Enumeration<Slow> en = t.values();
		while (en.hasMoreElements()) {
			Slow s = en.nextElement();
			sb.append('\n').append(s.name).append(" count=").append(s.count).append(" max=").append(s.max);
		}
		Alert.event("BLOCKING_DETECT", 20, sb.toString());
	}

	/**
	 * Nothing is kept across restarts, so there is nothing to read back.
	 */
	public void load() {
	}
}
