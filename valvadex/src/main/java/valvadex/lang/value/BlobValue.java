/*
 * Wraps a byte array as a Value, written with a length prefix and read back with the size limit
 * DataInputX.MAX.
 */
package valvadex.lang.value;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

public class BlobValue extends Value {
	public byte[] value;

	public BlobValue() {
	}

	public BlobValue(byte[] value) {
		this.value = value;
	}

	public byte getValueType() {
		return BLOB;
	}

	public void write(DataOutputX out) {
		out.writeIntBytes(value);
	}

	public Value read(DataInputX in) {
		value = in.readIntBytes(DataInputX.MAX);
		return this;
	}

	/**
	 * Shows only the length, never the bytes.
	 */
	public String toString() {
		return "byte[" + value.length + "]";
	}
}
