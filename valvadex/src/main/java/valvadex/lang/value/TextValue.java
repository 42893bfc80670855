/*
 * Wraps a string as a Value; its body goes through writeText and readText, and toString returns
 * the string itself.
 */
package valvadex.lang.value;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

public class TextValue extends Value {
	public String value;

	public TextValue() {
	}

	public TextValue(String value) {
		this.value = value;
	}

	public byte getValueType() {
		return TEXT;
	}

	public void write(DataOutputX out) {
		out.writeText(value);
	}

	public Value read(DataInputX in) {
		value = in.readText();
		return this;
	}

	public String toString() {
		return value;
	}
}
