/*
 * Builds EventPacks with status 1 and hands them to DataPackSender. The disk and
 * active-transaction alerts are held to one a minute by their own timestamps, while the others
 * send on every call.
 */
package valvadex.agent.trace;

import valvadex.agent.conf.ConfThrottle;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.EventPack;

/**
 * Alerts sent to the collector as events; level 20 warns, 30 is critical.
 */
public class Alert {
	// Disk and active-count checks run every counter cycle, so a lasting state is told once a minute.
	private static long lastDisk, lastActx;

	public static void event(String title, int level, String message) {
		EventPack e = new EventPack();
		e.title = title;
		e.level = level;
		e.status = 1;
		e.message = message;
		DataPackSender.send(e);
	}

	public static void oom_error(String thread, String message) {
		event("OUT_OF_MEMORY", 30, "OutOfMemoryError in thread " + thread + ": " + message);
	}

	public static void heapRate(float rate) {
		// For example, a rate of 87.25 gives "Heap usage 87.3%"; the doubled percent sign prints a
		// single one.
		event("HEAP_USAGE", 20, String.format("Heap usage %.1f%%", rate));
	}

	public static void cpuRate(float rate) {
		event("CPU_USAGE", 20, String.format("CPU usage %.1f%%", rate));
	}

	public static void diskRate(float rate) {
		long now = System.currentTimeMillis();
		if (now - lastDisk < 60000)
			return;
		lastDisk = now;
		event("DISK_USAGE", 20, String.format("Disk usage %.1f%%", rate));
	}

	public static void autoThreadKill(String service, long thrid, String tname, int elapsed, String msg) {
		event("AUTO_THREAD_KILL", 20, msg);
	}

	public static void checkTooManyActiveTx(int count) {
		long now = System.currentTimeMillis();
		// Below too_many_actx_alert_limit nothing is sent and the timer is left alone; a count at
		// or above the limit within a minute of the last alert is dropped.
		if (count < ConfThrottle.too_many_actx_alert_limit || now - lastActx < 60000)
			return;
		lastActx = now;
		event("TOO_MANY_ACTIVE_TX", 20, count + " active transactions");
	}
}
