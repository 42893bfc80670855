/*
 * Carries a list of metric descriptions through OpenMxPack's shared static helpers, so the layout
 * after the pack fields is a count and then each description's plain fields.
 */
package valvadex.lang.pack.open;

import java.util.ArrayList;
import java.util.List;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.AbstractPack;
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
		OpenMxPack.write(o, records);
	}

	public void read(DataInputX in) {
		super.read(in);
		// Each record starts with a null name that FieldCodec.read fills; records are appended to
		// the current list.
		OpenMxPack.read(in, records, () -> new OpenMxHelp(null));
	}
}
