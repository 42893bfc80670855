/*
 * An Integer-to-Long synchronized table for running totals; add accumulates and entries() returns
 * IntLongLinkedEntry copies.
 */
package valvadex.util;

import java.util.AbstractMap;
import java.util.Map;

public class IntLongLinkedMap extends LinkedBase<Integer, Long, IntLongLinkedMap.IntLongLinkedEntry> {
	/** Adds value to the key's total, starting from 0. */
	public synchronized void add(int key, long value) {
		Long v = map.get(key);
		// Adding 5 then 3 to a new key stores 5, then 8.
		map.put(key, v == null ? value : v + value);
	}

	IntLongLinkedEntry entry(Map.Entry<Integer, Long> e) {
		return new IntLongLinkedEntry(e);
	}

	public static class IntLongLinkedEntry extends AbstractMap.SimpleEntry<Integer, Long> {
		IntLongLinkedEntry(Map.Entry<Integer, Long> e) {
			super(e);
		}
	}
}
