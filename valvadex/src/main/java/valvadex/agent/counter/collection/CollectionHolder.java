package valvadex.agent.counter.collection;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfHook;
import valvadex.agent.trace.Alert;

/**
 * The live objects of the collection classes of hook_collection_classes, held weakly (by identity,
 * since a collection's hash changes with its content). Each counter cycle the collected ones are
 * dropped, and one grown past hook_collection_max_size is told once, as an alert.
 */
public class CollectionHolder {
	/**
	 * gc replaces the whole list, and only while holding the class lock.
	 */
	private static List<Ref> refs = new ArrayList<Ref>();

	static class Ref extends WeakReference<Object> {
		boolean told;

		Ref(Object o) {
			super(o);
		}
	}

	public static synchronized void add(Object o) {
		// a constructor that calls another of its class hands the same object twice
		if (refs.isEmpty() || refs.get(refs.size() - 1).get() != o) {
			refs.add(new Ref(o));
		}
	}

	public static synchronized void gc() {
		try {
			List<Ref> live = new ArrayList<Ref>();
			for (Ref r : refs) {
				Object o = r.get();
				if (o != null) {
					live.add(r);
					// Objects that are neither a Collection nor a Map count as 0, so they never
					// raise an alert.
					int n = o instanceof Collection ? ((Collection<?>) o).size()
							: o instanceof Map ? ((Map<?, ?>) o).size() : 0;
					// told stays on the Ref, so each object alerts at most once, even if it
					// shrinks and grows again.
					if (n > ConfHook.hook_collection_max_size && !r.told) {
						r.told = true;
						Alert.event("LARGE_COLLECTION", 20, o.getClass().getName() + " holds " + n + " entries");
					}
				}
			}
			// Entries whose objects were collected are dropped here.
			refs = live;
		} catch (Throwable t) {
			Logger.println("CollectionHolder", 10, t);
		}
	}
}
