package valvadex.agent.trace;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import valvadex.util.StringEnumer;
import valvadex.util.StringKeyLinkedMap;

/**
 * The connection pools seen in their getConnection (ConnectionPoolASM), under the key their hook
 * pattern names, for the pool counters. Held weakly, so a pool the application drops goes.
 */
public class ConPool {
	/**
	 * A key seen for the first time gets an empty list from create, through intern in add.
	 */
	private static final StringKeyLinkedMap<List<WeakReference<Object>>> pools = new StringKeyLinkedMap<List<WeakReference<Object>>>() {
		protected List<WeakReference<Object>> create(String key) {
			return new ArrayList<WeakReference<Object>>();
		}
	};

	/**
	 * Keeps each pool once per key, compared by identity. A null pool is ignored.
	 */
	public static synchronized void add(String key, Object pool) {
		if (pool == null)
			return;
		List<WeakReference<Object>> l = pools.intern(key);
		// A linear scan. Collected entries stay in the list until getObjectEnum prunes them.
		for (WeakReference<Object> r : l) {
			if (r.get() == pool)
				return;
		}
		l.add(new WeakReference<Object>(pool));
	}

	public static StringEnumer keys() {
		return pools.keys();
	}

	/**
	 * The pools under key; those collected drop out here.
	 */
	public static synchronized Enumeration<WeakReference<Object>> getObjectEnum(String key) {
		List<WeakReference<Object>> l = pools.get(key);
		if (l == null)
			return Collections.emptyEnumeration();
		l.removeIf(r -> r.get() == null);
		// Returns a copy, so the caller can walk it while add changes the list.
		return Collections.enumeration(new ArrayList<WeakReference<Object>>(l));
	}
}
