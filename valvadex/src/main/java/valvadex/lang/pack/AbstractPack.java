package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * A unit sent to the collector. On the wire it is its type code (PackEnum), then its plain fields
 * in name order (FieldCodec), then whatever the subclass writes after them.
 */
public abstract class AbstractPack {
	public long pcode;
	public int oid;
	public long time;

	public abstract short getPackType();

	public void write(DataOutputX o) {
		// Subclasses call super first, so the plain fields always come before their own data.
		FieldCodec.write(o, this);
	}

	public void read(DataInputX in) {
		FieldCodec.read(in, this);
	}
}
