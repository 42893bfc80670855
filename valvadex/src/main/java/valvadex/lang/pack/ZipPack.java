package valvadex.lang.pack;

/**
 * A batch of packs written one after another (PackEnum.write), gzipped when gzip is set.
 */
public class ZipPack extends AbstractPack {
	/**
	 * Number of packs in records, each read back with PackEnum.read after gunzipping when gzip is
	 * set.
	 */
	public int count;
	public boolean gzip;
	public byte[] records;

	public short getPackType() {
		return PackEnum.ZIP;
	}
}
