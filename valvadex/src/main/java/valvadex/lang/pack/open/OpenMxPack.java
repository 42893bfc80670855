/*
 * Carries metric samples after the common pack fields. write emits the record count and then each
 * record's plain fields through FieldCodec. read builds each record from a supplied factory and
 * fills it in the same order, appending to the current list.
 */
package valvadex.lang.pack.open;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.AbstractPack;
import valvadex.lang.pack.FieldCodec;
import valvadex.lang.pack.PackEnum;

/**
 * Samples, after the pack fields as a count and each sample's plain fields.
 */
public class OpenMxPack extends AbstractPack {
	public List<OpenMx> records = new ArrayList<OpenMx>();

	public short getPackType() {
		return PackEnum.OPENMX;
	}

	public void setRecords(List<OpenMx> records) {
		this.records = records;
	}

	public void write(DataOutputX o) {
		super.write(o);
		write(o, records);
	}

	public void read(DataInputX in) {
		super.read(in);
		read(in, records, () -> new OpenMx(null, 0, 0));
	}

	// OpenMxHelpPack's records are laid out the same
	static void write(DataOutputX o, List<?> records) {
		o.writeInt(records.size());
		for (Object r : records) {
			FieldCodec.write(o, r);
		}
	}

	/**
	 * A zero or negative count reads nothing; each record starts empty from create and gets its
	 * fields from FieldCodec.
	 */
	static <T> void read(DataInputX in, List<T> records, Supplier<T> create) {
		for (int n = in.readInt(); n > 0; n--) {
			T r = create.get();
			FieldCodec.read(in, r);
			records.add(r);
		}
	}
}
