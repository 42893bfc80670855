package valvadex.agent.proxy;

import valvadex.agent.Logger;
import valvadex.oshi.Oshi;

public class OshiFactory {
	/**
	 * Null where OSHI cannot load (it reaches the system through JNA's native code).
	 */
	public static IOshi create() {
		// JNA finds its native part through the context loader, which is null on agentmain's thread
		Thread th = Thread.currentThread();
		ClassLoader old = th.getContextClassLoader();
		if (old == null) {
			th.setContextClassLoader(ClassLoader.getSystemClassLoader());
		}
		try {
			return new Oshi();
		} catch (Throwable t) {
			Logger.println("OSHI", 10, t);
			return null;
		} finally {
			// Restores the earlier loader, null included, so the calling thread is left as it was.
			th.setContextClassLoader(old);
		}
	}
}
