package valvadex.util;

import java.util.Map;

public class IntIntMap extends LinkedBase<Integer, Integer, Map.Entry<Integer, Integer>> {
	public IntIntMap(int capacity, float load) {
		super(capacity, load);
	}

	/** Adds value to the key's total, starting from 0. */
	public synchronized void add(int key, int value) {
		// The read and the put happen under one lock, so concurrent adds are not lost.
		Integer v = map.get(key);
		map.put(key, v == null ? value : v + value);
	}
}
