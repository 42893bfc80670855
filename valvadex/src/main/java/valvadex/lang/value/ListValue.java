package valvadex.lang.value;

import java.util.ArrayList;
import java.util.List;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

public class ListValue extends Value {
	/**
	 * Elements may be of any Value class; each goes with its type code, so mixed lists read back.
	 */
	private final List<Value> list = new ArrayList<Value>();

	public void add(String v) {
		list.add(new TextValue(v));
	}

	public void add(long v) {
		list.add(new DecimalValue(v));
	}

	public Value get(int i) {
		// Throws IndexOutOfBoundsException for i outside 0 to size() - 1.
		return list.get(i);
	}

	public int size() {
		return list.size();
	}

	public byte getValueType() {
		return LIST;
	}

	public void write(DataOutputX out) {
		out.writeInt(list.size());
		for (Value v : list) {
			out.writeValue(v);
		}
	}

	public Value read(DataInputX in) {
		// Grows per element, so a corrupt count ends at the end of the input, not in a huge array.
		for (int n = in.readInt(); n > 0; n--) {
			list.add(in.readValue());
		}
		return this;
	}

	public String toString() {
		return list.toString();
	}
}
