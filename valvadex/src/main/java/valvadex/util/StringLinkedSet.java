/*
 * A synchronized String set in insertion order; elements and getArray give copies of the keys, and
 * contains or hasKey test membership.
 */
package valvadex.util;

public class StringLinkedSet extends LinkedSet<String> {
	public StringEnumer elements() {
		return keys();
	}

	public boolean hasKey(String key) {
		return containsKey(key);
	}

	public synchronized String[] getArray() {
		return map.keySet().toArray(new String[0]);
	}

	/** Prints as [a, b]. */
	public synchronized String toString() {
		return map.keySet().toString();
	}
}
