package valvadex.lang.conf;

import java.util.LinkedHashMap;
import java.util.Map;

import valvadex.agent.Logger;

/**
 * Named runnables run after each settings change. A name added again replaces its runnable.
 */
public class ConfObserver {
	private static final Map<String, Runnable> observers = new LinkedHashMap<String, Runnable>();

	public static synchronized void add(String name, Runnable r) {
		// Replacing a name keeps its first place in the run order, since LinkedHashMap keeps
		// insertion order.
		observers.put(name, r);
	}

	public static void run() {
		Map.Entry<String, Runnable>[] list;
		synchronized (ConfObserver.class) {
			// The list is copied under the lock so observers run outside it and may call add
			// without blocking.
			list = observers.entrySet().toArray(new Map.Entry[0]);
		}
		for (Map.Entry<String, Runnable> e : list) {
			// One failing observer must not keep the others from seeing the change.
			try {
				e.getValue().run();
			} catch (Throwable t) {
				Logger.println("ConfObserver", 10, e.getKey() + " " + t);
			}
		}
	}
}
