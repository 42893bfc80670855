/*
 * Wraps a long as a Value; its body is only the long, passed through DataOutputX.writeLong and
 * DataInputX.readLong.
 */
package valvadex.lang.value;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

public class DecimalValue extends Value {
	public long value;

	public DecimalValue() {
	}

	public DecimalValue(long value) {
		this.value = value;
	}

	public byte getValueType() {
		return DECIMAL;
	}

	public void write(DataOutputX out) {
		out.writeLong(value);
	}

	/**
	 * Fills this instance and returns it.
	 */
	public Value read(DataInputX in) {
		value = in.readLong();
		return this;
	}

	public String toString() {
		return Long.toString(value);
	}
}
