package valvadex.agent.conf;

import valvadex.io.DataInputX;

public class CypherConf {
	/**
	 * The session key the server handed out at the last key reset; every frame carries it.
	 */
	public static int TRANSFER_KEY = 0;

	public static void updateNetCypherKey(byte[] data) {
		// Reads the first four bytes as an int. A shorter array sets the key to 0.
		TRANSFER_KEY = data.length >= 4 ? DataInputX.toInt(data, 0) : 0;
	}
}
