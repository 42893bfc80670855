package valvadex.agent.util;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;

/**
 * The collector of the old generation ("G1 Old Generation", "PS MarkSweep", "MarkSweepCompact",
 * ...); the last one listed when no name tells.
 */
public class OldGcBeanFinder {
	private static GarbageCollectorMXBean bean;

	public static synchronized GarbageCollectorMXBean getMXBean() {
		if (bean == null) {
			for (GarbageCollectorMXBean b : ManagementFactory.getGarbageCollectorMXBeans()) {
				// Set on every pass, so with no matching name the last bean listed is kept. It is
				// null only if the JVM lists no collectors.
				bean = b;
				String n = b.getName();
				if (n.contains("Old") || n.contains("MarkSweep") || n.contains("Major"))
					break;
			}
		}
		return bean;
	}
}
