/*
 * A generic synchronized linked table from LinkedBase, with setMax for chaining and LinkedEntry
 * copies for entries(); it also holds Enumer, the enumeration type every LinkedBase table returns.
 */
package valvadex.util;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;

public class LinkedMap<K, V> extends LinkedBase<K, V, LinkedMap.LinkedEntry<K, V>> {
	public LinkedMap() {
	}

	public LinkedMap(int capacity, float load) {
		super(capacity, load);
	}

	public LinkedMap<K, V> setMax(int max) {
		this.max = max;
		return this;
	}

	LinkedEntry<K, V> entry(Map.Entry<K, V> e) {
		return new LinkedEntry<K, V>(e);
	}

	public static class LinkedEntry<K, V> extends AbstractMap.SimpleEntry<K, V> {
		LinkedEntry(Map.Entry<K, V> e) {
			super(e);
		}
	}

	/**
	 * Walks a copy of the elements. nextInt and nextString serve the int- and String-keyed
	 * tables, so one enumeration type fits them all.
	 */
	public static class Enumer<T> implements Enumeration<T>, IntEnumer, StringEnumer {
		private final Iterator<T> it;

		Enumer(Collection<T> c) {
			// Copying here means later changes to the table never reach this walk and raise no
			// concurrent modification error.
			it = new ArrayList<T>(c).iterator();
		}

		public boolean hasMoreElements() {
			return it.hasNext();
		}

		public T nextElement() {
			return it.next();
		}

		/**
		 * Unboxes the next element, so it fits only Integer elements; any other type throws
		 * ClassCastException.
		 */
		public int nextInt() {
			return (Integer) it.next();
		}

		public String nextString() {
			return (String) it.next();
		}
	}
}
