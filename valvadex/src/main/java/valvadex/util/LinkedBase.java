package valvadex.util;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Core of the linked maps and sets: a LinkedHashMap in insertion order that drops its oldest
 * entry once it holds more than max (0 means no limit). Every access is synchronized because
 * application and agent threads share these tables; enumerations walk a snapshot.
 */
abstract class LinkedBase<K, V, E extends Map.Entry<K, V>> {
	/**
	 * Read by removeEldestEntry on every put. Lowering it trims only one entry per later put.
	 */
	int max;
	final LinkedHashMap<K, V> map;

	LinkedBase() {
		this(16, 0.75f);
	}

	@SuppressWarnings("serial")
	LinkedBase(int capacity, float load) {
		map = new LinkedHashMap<K, V>(capacity, load) {
			protected boolean removeEldestEntry(Map.Entry<K, V> e) {
				// Drops at most one eldest entry per put.
				return max > 0 && size() > max;
			}
		};
	}

	/** The value intern stores for a missing key; subclasses override it. */
	protected V create(K key) {
		return null;
	}

	/** Copies one entry for entries(); tables with their own entry type override it. */
	@SuppressWarnings("unchecked")
	E entry(Map.Entry<K, V> e) {
		return (E) new AbstractMap.SimpleEntry<K, V>(e);
	}

	public synchronized V intern(K key) {
		// A stored null looks the same as a missing key, so create runs again for that key.
		V v = map.get(key);
		if (v == null) {
			v = create(key);
			map.put(key, v);
		}
		return v;
	}

	public synchronized V get(K key) {
		return map.get(key);
	}

	public synchronized V put(K key, V value) {
		return map.put(key, value);
	}

	public synchronized V remove(K key) {
		return map.remove(key);
	}

	public synchronized boolean containsKey(K key) {
		return map.containsKey(key);
	}

	public synchronized int size() {
		return map.size();
	}

	public synchronized boolean isEmpty() {
		return map.isEmpty();
	}

	public synchronized void clear() {
		map.clear();
	}

	public synchronized String toString() {
		return map.toString();
	}

	public synchronized LinkedMap.Enumer<K> keys() {
		// Keys are copied now. Later changes do not show, and the copy is walked without the lock.
		return new LinkedMap.Enumer<K>(map.keySet());
	}

	public synchronized LinkedMap.Enumer<V> values() {
		return new LinkedMap.Enumer<V>(map.values());
	}

	public synchronized LinkedMap.Enumer<E> entries() {
		return new LinkedMap.Enumer<E>(list());
	}

	/** Reorders the table in place, so later enumerations follow c. */
	public synchronized void sortOut(Comparator<E> c) {
		List<E> l = list();
		l.sort(c);
		// Cleared before refilling because putting an existing key keeps its old position. Without
		// this, the sort would have no effect.
		map.clear();
		for (E e : l) {
			map.put(e.getKey(), e.getValue());
		}
	}

	private List<E> list() {
		// Each entry is copied through entry(), so callers get the subclass's type and changes do
		// not write back.
		List<E> l = new ArrayList<E>(map.size());
		for (Map.Entry<K, V> e : map.entrySet()) {
			l.add(entry(e));
		}
		return l;
	}
}
