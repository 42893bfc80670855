package valvadex.agent.plugin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import valvadex.agent.Logger;
import valvadex.agent.counter.ICounterTask;
import valvadex.lang.pack.CounterPack1;

/**
 * Counter tasks added by plug-ins; each fills its part of every pack after the agent's own.
 */
public class PluginExtraCounter {
	/**
	 * Copy-on-write, so tasks can be added while process() loops over a snapshot.
	 */
	public static final List<ICounterTask> tasks = new CopyOnWriteArrayList<ICounterTask>();

	public static void process(CounterPack1 pack) {
		for (ICounterTask t : tasks) {
			try {
				// A failing task is logged and skipped; later tasks still run.
				t.process(pack);
			} catch (Throwable e) {
				Logger.println("PluginExtraCounter", 10, e);
			}
		}
	}
}
