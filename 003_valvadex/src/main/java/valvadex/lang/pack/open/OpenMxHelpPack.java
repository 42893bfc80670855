package valvadex.lang.pack.open;

import java.util.ArrayList;
import java.util.List;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.AbstractPack;
import valvadex.lang.pack.FieldCodec;
import valvadex.lang.pack.PackEnum;

/**
 * Metric descriptions, laid out as in OpenMxPack.
 */
public class OpenMxHelpPack extends AbstractPack {
	public List<OpenMxHelp> records = new ArrayList<OpenMxHelp>();

	public short getPackType() {
		return PackEnum.OPENMX_HELP;
	}

	public void setRecords(List<OpenMxHelp> records) {
		this.records = records;
	}

	public void write(DataOutputX o) {
		super.write(o);
		o.writeInt(records.size());
		for (OpenMxHelp h : records) {
			FieldCodec.write(o, h);
		}
	}

	public void read(DataInputX in) {
		super.read(in);
		for (int n = in.readInt(); n > 0; n--) {
			OpenMxHelp h = new OpenMxHelp(null);
			FieldCodec.read(in, h);
			records.add(h);
		}
	}
}
