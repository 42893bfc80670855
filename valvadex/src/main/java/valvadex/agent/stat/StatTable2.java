package valvadex.agent.stat;

import valvadex.lang.pack.TimeCount;
import valvadex.util.BitUtil;

/**
 * Count, error and time per pair of hashes, such as domain and URL.
 */
abstract class StatTable2 extends StatTable<Long, TimeCount> {
	StatTable2(String id, String col1, String col2) {
		super(id, col1, col2, "count", "error", "time");
	}

	public TimeCount getService(int a, int b) {
		// a goes in the high half of the key and b in the low; row splits them back into the first
		// two columns.
		return intern(BitUtil.composite(a, b));
	}

	void row(Long k, TimeCount v, long[] r) {
		r[0] = BitUtil.getHigh(k);
		r[1] = BitUtil.getLow(k);
		r[2] = v.count;
		r[3] = v.error;
		r[4] = v.time;
	}
}
