package valvadex.agent.proxy;

import valvadex.agent.Logger;
import valvadex.oshi.Oshi;

public class OshiFactory {
	/**
	 * Null where OSHI cannot load (it reaches the system through JNA's native code).
	 */
	public static IOshi create() {
		try {
			return new Oshi();
		} catch (Throwable t) {
			Logger.println("OSHI", 10, t);
			return null;
		}
	}
}
