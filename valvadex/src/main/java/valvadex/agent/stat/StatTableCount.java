package valvadex.agent.stat;

import valvadex.lang.pack.TimeCount;

/**
 * How often each hash was seen, such as a remote IP.
 */
abstract class StatTableCount extends StatTable<Integer, TimeCount> {
	StatTableCount(String id, String col) {
		super(id, col, "count");
	}

	void inc(int key) {
		TimeCount c = intern(key);
		if (c != null)
			c.count++;
	}

	/**
	 * Only the count column is sent.
	 */
	void row(Integer k, TimeCount v, long[] r) {
		r[0] = k;
		r[1] = v.count;
	}
}
