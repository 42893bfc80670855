package valvadex.lang.pack.open;

import valvadex.lang.value.MapValue;

/**
 * Describes a metric name, e.g. its "help" text and "type".
 */
public class OpenMxHelp {
	public String name;
	public MapValue props = new MapValue();

	/**
	 * name may be null; OpenMxHelpPack.read builds with null and FieldCodec fills it.
	 */
	public OpenMxHelp(String name) {
		this.name = name;
	}

	public void put(String key, String v) {
		props.put(key, v);
	}

	public String toString() {
		return name + props;
	}
}
