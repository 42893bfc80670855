/*
 * Appends ints to an array that grows when full; size counts the stored values.
 */
package valvadex.util;

import java.util.Arrays;

/** A growable int array, without boxing. */
public class IntList {
	private int[] a;
	private int size;

	public IntList(int capacity) {
		a = new int[capacity];
	}

	public void add(int v) {
		if (size == a.length) {
			// Capacity grows to size*2+1, so 0 becomes 1, then 3, then 7.
			a = Arrays.copyOf(a, size * 2 + 1);
		}
		a[size++] = v;
	}

	public int get(int i) {
		return a[i];
	}

	public int size() {
		return size;
	}
}
