package valvadex.lang.pack;

import valvadex.lang.value.MapValue;
import valvadex.lang.value.Value;

/**
 * A measurement in a category: tags say what was measured, fields hold the values.
 */
public class TagCountPack extends AbstractPack {
	public String category;
	public MapValue tags = new MapValue(), fields = new MapValue();

	public short getPackType() {
		return PackEnum.TAG_COUNT;
	}

	/**
	 * A repeated key replaces the earlier value and keeps its original position, as in MapValue.
	 */
	public void putTag(String key, String v) {
		tags.put(key, v);
	}

	/**
	 * Numeric tags are stored as DecimalValue, text tags as TextValue.
	 */
	public void putTag(String key, long v) {
		tags.put(key, v);
	}

	public void put(String key, Value v) {
		fields.put(key, v);
	}

	public void put(String key, long v) {
		fields.put(key, v);
	}

	public String toString() {
		return category + " " + tags + " " + fields;
	}
}
