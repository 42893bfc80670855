package valvadex.agent.counter.meter;

/**
 * Moving window of the last 30 tps and response-time samples.
 */
public class MeterTpsResp {
	public static class Bucket {
		public double tps, rtime;
	}

	private final Bucket[] ring = new Bucket[30];
	private int pos, filled;

	public synchronized void add(double tps, double rtime) {
		Bucket b = new Bucket();
		b.tps = tps;
		b.rtime = rtime;
		ring[pos] = b;
		// pos always points at the slot the next sample overwrites; after 30 samples each add
		// replaces the oldest.
		pos = (pos + 1) % ring.length;
		filled = Math.min(filled + 1, ring.length);
	}

	// average of the newest n samples, or of all while fewer were added
	public synchronized Bucket getAvg(int n) {
		Bucket avg = new Bucket();
		// A zero or negative n returns an all-zero bucket.
		n = Math.min(n, filled);
		for (int i = 1; i <= n; i++) {
			// Walks back from the newest sample; e.g. pos 0 and i 1 reads slot 29.
			Bucket b = ring[(pos - i + ring.length) % ring.length];
			avg.tps += b.tps / n;
			avg.rtime += b.rtime / n;
		}
		return avg;
	}
}
