/*
 * Maps strings to longs through a LinkedMap, reading a missing key as 0 and storing each value
 * boxed.
 */
package valvadex.util;

public class StringLongLinkedMap {
	private final LinkedMap<String, Long> m = new LinkedMap<String, Long>();

	public StringLongLinkedMap setMax(int max) {
		m.setMax(max);
		return this;
	}

	/** A missing key reads as 0. */
	public long get(String key) {
		Long v = m.get(key);
		return v == null ? 0 : v;
	}

	public void put(String key, long value) {
		m.put(key, value);
	}
}
