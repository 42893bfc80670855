package valvadex.util;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;

/** Process and thread readings; CPU times are in ms, and unsupported readings give 0. */
public class SysJMX {
	private static final ThreadMXBean threads = ManagementFactory.getThreadMXBean();

	public static int getProcessPID() {
		// The pid is cast down to an int.
		return (int) ProcessHandle.current().pid();
	}

	// the runtime name is pid@host, which avoids a DNS lookup
	public static String getHostName() {
		String name = ManagementFactory.getRuntimeMXBean().getName();
		// With no '@' in the name, indexOf gives -1 and the whole name comes back.
		return name.substring(name.indexOf('@') + 1);
	}

	public static long getStartTime() {
		return ManagementFactory.getRuntimeMXBean().getStartTime();
	}

	public static long getCurrentThreadCPU() {
		return getThreadCpuTime(Thread.currentThread().getId());
	}

	public static long getThreadCpuTime(long id) {
		try {
			// Nanoseconds to ms; the -1 reported for a dead thread or switched-off timing also
			// divides to 0.
			return threads.getThreadCpuTime(id) / 1000000L;
		} catch (Throwable e) {
			return 0;
		}
	}

	public static long getCurrentThreadAllocBytes() {
		return getThreadAllocBytes(Thread.currentThread().getId());
	}

	// the com.sun.management beans are missing on some JVMs, hence the catch
	public static long getThreadAllocBytes(long id) {
		try {
			return ((com.sun.management.ThreadMXBean) threads).getThreadAllocatedBytes(id);
		} catch (Throwable e) {
			return 0;
		}
	}

	public static long getProcessCPUnano() {
		try {
			// This one stays in nanoseconds, unlike the ms of the thread CPU readings.
			return ((com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean())
					.getProcessCpuTime();
		} catch (Throwable e) {
			return 0;
		}
	}
}
