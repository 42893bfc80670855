package valvadex.util;

import java.util.Map;

public class IntKeyLinkedMap<V> extends LinkedBase<Integer, V, Map.Entry<Integer, V>> {
	public IntKeyLinkedMap() {
	}

	public IntKeyLinkedMap(int capacity, float load) {
		super(capacity, load);
	}

	public IntKeyLinkedMap<V> setMax(int max) {
		// Applies from the next put. The table is not trimmed right away.
		this.max = max;
		return this;
	}

	// int overloads, so byte and short keys widen instead of failing to box
	public V get(int key) {
		return get((Integer) key);
	}

	public V put(int key, V value) {
		return put((Integer) key, value);
	}

	/**
	 * By default nothing is created, so intern stores null for a missing key.
	 */
	protected V create(int key) {
		return null;
	}

	protected V create(Integer key) {
		// Routes LinkedBase's boxed call to the int form, so subclasses override only create(int).
		return create(key.intValue());
	}
}
