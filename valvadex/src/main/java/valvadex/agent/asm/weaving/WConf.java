package valvadex.agent.asm.weaving;

import valvadex.agent.Logger;

/**
 * Told of each weaving plug-in as it loads.
 */
public class WConf {
	public static void loaded(String name) {
		// WeaveMain ignores anything this throws.
		Logger.println("Weaving", "plug-in " + name + " loaded");
	}
}
