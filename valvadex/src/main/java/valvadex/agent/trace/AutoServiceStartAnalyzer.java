package valvadex.agent.trace;

import valvadex.agent.Logger;
import valvadex.util.LinkedSet;

/**
 * Logs, once per name, the stack that started a transaction automatically, so the entry points
 * can be found and configured.
 */
public class AutoServiceStartAnalyzer {
	private static final LinkedSet<String> seen = new LinkedSet<String>().setMax(1000);

	public static void put(String name, String stack) {
		// put returns null only for a name not yet held. The set keeps at most 1000 names.
		if (seen.put(name) == null)
			Logger.info("AUTO-TX", name + "\n" + stack);
	}
}
