package valvadex.agent.counter.meter.tx;

import valvadex.lang.pack.AbstractPack;
import valvadex.lang.pack.HitMapPack1;
import valvadex.lang.service.TxRecord;

/**
 * Transactions of one interval per response-time slot: 10 ms slots below 1 s, 100 ms slots
 * below 10 s, then 1 s slots; the last slot takes everything slower.
 */
public class BucketHitMap {
	final int[] hit, error;

	public BucketHitMap() {
		this(240);
	}

	BucketHitMap(int slots) {
		hit = new int[slots];
		error = new int[slots];
	}

	int slot(int ms) {
		// E.g. 950 ms goes to slot 95, 1500 ms to 105, 12000 ms to 192; 59 s and slower land in
		// slot 239.
		return ms < 1000 ? ms / 10 : ms < 10000 ? 90 + ms / 100 : 180 + ms / 1000;
	}

	public synchronized void add(TxRecord tx, boolean err) {
		// Clamped so a negative elapsed lands in slot 0 and a slow one in the last slot.
		int s = Math.min(Math.max(slot(tx.elapsed), 0), hit.length - 1);
		hit[s]++;
		if (err)
			error[s]++;
	}

	public synchronized AbstractPack getPack(long time) {
		HitMapPack1 p = new HitMapPack1();
		p.time = time;
		// Copies, so later adds do not change a pack already built.
		p.hit = hit.clone();
		p.error = error.clone();
		return p;
	}
}
