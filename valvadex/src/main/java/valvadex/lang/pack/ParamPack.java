package valvadex.lang.pack;

import valvadex.lang.value.MapValue;

/**
 * Named values under an id: the agent's boot info, and the server's commands and their answers.
 */
public class ParamPack extends AbstractPack {
	public String id;
	// Request number of a server command, copied into its answer.
	public long request;
	public MapValue map = new MapValue();

	public short getPackType() {
		return PackEnum.PARAM;
	}

	/**
	 * Null when the key is absent; a non-text value comes back as its toString.
	 */
	public String getText(String key) {
		return map.getText(key);
	}
}
