/*
 * A String-keyed synchronized linked table; keyArray copies the keys in insertion order.
 */
package valvadex.util;

import java.util.Map;

public class StringKeyLinkedMap<V> extends LinkedBase<String, V, Map.Entry<String, V>> {
	public StringKeyLinkedMap<V> setMax(int max) {
		this.max = max;
		return this;
	}

	public synchronized String[] keyArray() {
		return map.keySet().toArray(new String[0]);
	}
}
