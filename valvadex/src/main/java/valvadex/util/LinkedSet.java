/*
 * Stores each element as both key and value, keeping insertion order and max eviction.
 */
package valvadex.util;

import java.util.Map;

public class LinkedSet<V> extends LinkedBase<V, V, Map.Entry<V, V>> {
	public LinkedSet<V> setMax(int max) {
		this.max = max;
		return this;
	}

	public V put(V v) {
		return put(v, v);
	}

	public boolean contains(V v) {
		return containsKey(v);
	}
}
