package valvadex.lang.value;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * A typed value that packs carry. DataOutputX.writeValue writes the type code before the body,
 * and DataInputX.readValue uses it to pick the class.
 */
public abstract class Value {
	/**
	 * Each code goes on the wire before its body; changing one makes readValue pick the wrong
	 * class.
	 */
	public static final byte NULL = 0;
	public static final byte DECIMAL = 1;
	public static final byte TEXT = 2;
	public static final byte BLOB = 3;
	public static final byte LIST = 4;
	public static final byte MAP = 5;

	public abstract byte getValueType();

	public abstract void write(DataOutputX out);

	/**
	 * Returns the value it filled, so readValue can return it directly.
	 */
	public abstract Value read(DataInputX in);
}
