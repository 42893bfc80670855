package valvadex.lang.pack.open;

import java.util.ArrayList;
import java.util.List;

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
		o.writeInt(records.size());
		for (OpenMx mx : records) {
			FieldCodec.write(o, mx);
		}
	}

	public void read(DataInputX in) {
		super.read(in);
		for (int n = in.readInt(); n > 0; n--) {
			OpenMx mx = new OpenMx(null, 0, 0);
			FieldCodec.read(in, mx);
			records.add(mx);
		}
	}
}
