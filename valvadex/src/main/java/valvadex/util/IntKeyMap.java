/*
 * An Integer-keyed synchronized table whose entries() yields IntKeyEntry copies in place of the
 * plain entry copy LinkedBase makes.
 */
package valvadex.util;

import java.util.AbstractMap;
import java.util.Map;

public class IntKeyMap<V> extends LinkedBase<Integer, V, IntKeyMap.IntKeyEntry<V>> {
	IntKeyEntry<V> entry(Map.Entry<Integer, V> e) {
		return new IntKeyEntry<V>(e);
	}

	public static class IntKeyEntry<V> extends AbstractMap.SimpleEntry<Integer, V> {
		IntKeyEntry(Map.Entry<Integer, V> e) {
			super(e);
		}
	}
}
