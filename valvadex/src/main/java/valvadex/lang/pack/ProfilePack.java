package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.service.TxRecord;
import valvadex.lang.step.Step;

/**
 * A finished transaction and its steps, the steps encoded by Step.toBytes. The transaction's
 * plain fields follow the pack's.
 */
public class ProfilePack extends AbstractPack {
	public TxRecord transaction;
	public byte[] steps;

	public short getPackType() {
		return PackEnum.PROFILE;
	}

	/**
	 * Replaces any earlier steps; Step.toSteps decodes them.
	 */
	public void setProfile(Step[] s) {
		steps = Step.toBytes(s);
	}

	public void write(DataOutputX o) {
		super.write(o);
		// FieldCodec.write calls getClass on transaction, so it must be set before writing.
		FieldCodec.write(o, transaction);
	}

	public void read(DataInputX in) {
		super.read(in);
		// A fresh TxRecord on every read, filled in the same field order.
		transaction = new TxRecord();
		FieldCodec.read(in, transaction);
	}
}
