/*
 * A Long-keyed synchronized table that returns LongKeyLinkedEntry copies from entries().
 */
package valvadex.util;

import java.util.AbstractMap;
import java.util.Map;

public class LongKeyLinkedMap<V> extends LinkedBase<Long, V, LongKeyLinkedMap.LongKeyLinkedEntry<V>> {
	public LongKeyLinkedMap(int capacity, float load) {
		super(capacity, load);
	}

	public LongKeyLinkedMap<V> setMax(int max) {
		this.max = max;
		return this;
	}

	protected V create(long key) {
		return null;
	}

	/**
	 * intern calls this boxed overload, which unboxes to create(long), the overload subclasses
	 * override to build missing values.
	 */
	protected V create(Long key) {
		return create(key.longValue());
	}

	LongKeyLinkedEntry<V> entry(Map.Entry<Long, V> e) {
		return new LongKeyLinkedEntry<V>(e);
	}

	public static class LongKeyLinkedEntry<V> extends AbstractMap.SimpleEntry<Long, V> {
		LongKeyLinkedEntry(Map.Entry<Long, V> e) {
			super(e);
		}
	}
}
