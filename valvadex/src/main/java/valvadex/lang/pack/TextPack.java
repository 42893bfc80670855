package valvadex.lang.pack;

import java.util.ArrayList;
import java.util.List;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * Hash-to-text records, so that other packs can carry names as hashes.
 */
public class TextPack extends AbstractPack {
	public static class TextRec {
		public byte type;
		public int hash;
		public String text;
		public SqlParam param;

		public TextRec(byte type, int hash, String text) {
			this.type = type;
			this.hash = hash;
			this.text = text;
		}

		// Empty text rather than null, since DataTextAgent adds up text lengths.
		public TextRec(byte type, int hash, SqlParam param) {
			this(type, hash, "");
			this.param = param;
		}
	}

	// SQL bind parameters; cipher is the hash of the key they were encoded with.
	public static class SqlParam {
		public int cipher;
		public byte[] param1, param2;

		public SqlParam(int cipher, byte[] param1, byte[] param2) {
			this.cipher = cipher;
			this.param1 = param1;
			this.param2 = param2;
		}
	}

	public List<TextRec> records = new ArrayList<TextRec>();

	public short getPackType() {
		return PackEnum.TEXT;
	}

	/**
	 * Record count, then per record: type byte, its plain fields, and a presence byte before the
	 * SqlParam's plain fields.
	 */
	public void write(DataOutputX o) {
		super.write(o);
		o.writeInt(records.size());
		for (TextRec r : records) {
			// byte is not a FieldCodec type, so type is written by hand before the record's other
			// fields.
			o.writeByte(r.type);
			FieldCodec.write(o, r);
			// SqlParam is not a FieldCodec type either, so a presence byte says whether its fields
			// follow.
			o.writeByte(r.param == null ? 0 : 1);
			if (r.param != null) {
				FieldCodec.write(o, r.param);
			}
		}
	}

	public void read(DataInputX in) {
		super.read(in);
		// Records are appended to the existing list. A count of zero or less reads none.
		for (int n = in.readInt(); n > 0; n--) {
			// The 0 hash and null text are placeholders that FieldCodec.read overwrites.
			TextRec r = new TextRec(in.readByte(), 0, (String) null);
			FieldCodec.read(in, r);
			if (in.readByte() != 0) {
				// Placeholders again; param1 and param2 sent empty come back null.
				r.param = new SqlParam(0, null, null);
				FieldCodec.read(in, r.param);
			}
			records.add(r);
		}
	}
}
