package valvadex.lang.pack;

import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;
import valvadex.util.IntList;
import valvadex.util.LongList;

/**
 * A statistics table under an id, as named columns of equal length.
 */
public class StatGeneralPack extends AbstractPack {
	/**
	 * Final, so FieldCodec skips it; the type code written before the pack carries it instead.
	 */
	private final short type;
	public String id;
	// Start of the period covered; the one-minute variant sets it.
	public long dataStartTime;
	public MapValue data = new MapValue();

	public StatGeneralPack() {
		this(PackEnum.STAT_GENERAL);
	}

	public StatGeneralPack(short type) {
		this.type = type;
	}

	public short getPackType() {
		return type;
	}

	public void put(String key, IntList v) {
		// newList replaces any earlier column under key, so putting one key twice keeps only the
		// last list.
		ListValue l = data.newList(key);
		for (int i = 0; i < v.size(); i++) {
			l.add(v.get(i));
		}
	}

	public void put(String key, LongList v) {
		ListValue l = data.newList(key);
		for (int i = 0; i < v.size(); i++) {
			l.add(v.get(i));
		}
	}

	public String toString() {
		return "StatGeneralPack " + type + " " + id + " " + data;
	}
}
