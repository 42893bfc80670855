package valvadex.lang.value;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.util.StringEnumer;

/**
 * Named values in insertion order; a put on an existing key replaces it.
 */
public class MapValue extends Value {
	private final Map<String, Value> map = new LinkedHashMap<String, Value>();

	public void put(String key, Value v) {
		// Replacing a key keeps its original position in the order.
		map.put(key, v);
	}

	public void put(String key, String v) {
		map.put(key, new TextValue(v));
	}

	public void put(String key, long v) {
		map.put(key, new DecimalValue(v));
	}

	public Value get(String key) {
		return map.get(key);
	}

	/**
	 * The value as text, whatever its type; null when the key is absent.
	 */
	public String getText(String key) {
		Value v = map.get(key);
		return v == null ? null : v.toString();
	}

	public ListValue newList(String key) {
		ListValue list = new ListValue();
		// Replaces whatever the key held, even a list, so its earlier elements are lost.
		map.put(key, list);
		return list;
	}

	/**
	 * The list under key, created and stored if the key holds no list yet.
	 */
	public ListValue internList(String key) {
		Value v = map.get(key);
		// A key holding a non-list value is overwritten with a new empty list.
		return v instanceof ListValue ? (ListValue) v : newList(key);
	}

	public StringEnumer keys() {
		// Iterates the live map; changing the map while enumerating throws
		// ConcurrentModificationException.
		final Iterator<String> it = map.keySet().iterator();
		return new StringEnumer() {
			public boolean hasMoreElements() {
				return it.hasNext();
			}

			public String nextString() {
				return it.next();
			}
		};
	}

	public int size() {
		return map.size();
	}

	public byte getValueType() {
		return MAP;
	}

	public void write(DataOutputX out) {
		out.writeInt(map.size());
		for (Map.Entry<String, Value> e : map.entrySet()) {
			out.writeText(e.getKey());
			out.writeValue(e.getValue());
		}
	}

	public Value read(DataInputX in) {
		// Adds to existing entries; a key repeated in the input keeps the last value at its first
		// position.
		for (int n = in.readInt(); n > 0; n--) {
			map.put(in.readText(), in.readValue());
		}
		return this;
	}

	public String toString() {
		return map.toString();
	}
}
