package valvadex.agent.counter.meter;

import valvadex.util.IntKeyLinkedMap;

/**
 * Outgoing calls of the current counter interval by host hash: count, time sum and errors.
 */
public class MeterHTTPC {
	private static MeterHTTPC instance;

	public static synchronized MeterHTTPC getInstance() {
		if (instance == null)
			instance = new MeterHTTPC();
		return instance;
	}

	public static class Bucket {
		public int count, error;
		public long time;
	}

	/**
	 * Holds at most 500 host keys per interval.
	 */
	private IntKeyLinkedMap<Bucket> table = newTable();

	private static IntKeyLinkedMap<Bucket> newTable() {
		return new IntKeyLinkedMap<Bucket>() {
			protected Bucket create(int key) {
				return new Bucket();
			}
		}.setMax(500);
	}

	/**
	 * Only the host's bucket is locked, so calls to different hosts do not contend; a new key gets
	 * a zeroed bucket.
	 */
	public void add(int key, int elapsed, boolean error) {
		Bucket b = table.intern(key);
		synchronized (b) {
			b.count++;
			b.time += elapsed;
			if (error)
				b.error++;
		}
	}

	// the interval's table; a fresh one takes the calls from now on
	public IntKeyLinkedMap<Bucket> getAndReset() {
		IntKeyLinkedMap<Bucket> t = table;
		table = newTable();
		return t;
	}
}
