/*
 * Appends longs to an array that grows when full; size counts the stored values.
 */
package valvadex.util;

import java.util.Arrays;

/** A growable long array, without boxing. */
public class LongList {
	private long[] a;
	private int size;

	public LongList(int capacity) {
		a = new long[capacity];
	}

	public void add(long v) {
		if (size == a.length) {
			// Capacity grows to size*2+1, so 0 becomes 1, then 3, then 7.
			a = Arrays.copyOf(a, size * 2 + 1);
		}
		a[size++] = v;
	}

	public long get(int i) {
		return a[i];
	}

	public int size() {
		return size;
	}
}
