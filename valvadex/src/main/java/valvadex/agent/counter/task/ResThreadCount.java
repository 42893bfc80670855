/*
 * Copies thread totals from the platform ThreadMXBean into the pack on each call. When enabled and
 * the JVM is not Java 5, it also checks for deadlocked threads. A detected deadlock sends a
 * THREAD_DEADLOCK event naming up to three threads, then suppresses further deadlock events for an
 * hour.
 */
package valvadex.agent.counter.task;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;

import valvadex.agent.Configure;
import valvadex.agent.counter.ICounterTask;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.CounterPack1;
import valvadex.lang.pack.EventPack;
import valvadex.util.ArrayUtil;
import valvadex.util.DateUtil;
import valvadex.util.SystemUtil;

public class ResThreadCount implements ICounterTask {

	ThreadMXBean tmb;

	public void process(CounterPack1 p) {
		if (SystemUtil.IS_JAVA_IBM) {
		} else if (SystemUtil.IS_WINDOWS) {
		} else {

			if (tmb == null)
				tmb = ManagementFactory.getThreadMXBean();

			if (tmb == null)
				return;

			p.thread_total_started = tmb.getTotalStartedThreadCount();
			p.thread_count = tmb.getThreadCount();
			p.thread_daemon = tmb.getDaemonThreadCount();
			p.thread_peak_count = tmb.getPeakThreadCount();

			if (SystemUtil.IS_JAVA_1_5) {
				return;
			}

			if (Configure.getInstance().detect_deadlock_enabled) {
				try {
					detectDeadLock();
				} catch (Throwable e) {
				}
			}
		}
	}

	long last_time = 0;

	private void detectDeadLock() {
		// The bean returns null when no threads are deadlocked.
		long[] ids = tmb.findDeadlockedThreads();
		if (ArrayUtil.len(ids) > 0) {
			long now = DateUtil.now();
			// Example: after an event at time T, any deadlock seen before T+3600000 is dropped,
			// even one involving different threads.
			if (now < last_time + 3600000L) {
				return;
			}
			last_time = now;

			EventPack e = new EventPack();
			e.title = "THREAD_DEADLOCK";
			e.level = 30;
			e.status = 1;

			StringBuffer sb = new StringBuffer();
			sb.append("Thread deadlock occur, threads: ");

			// Names at most three threads, each followed by its id in brackets, e.g. "Thread
			// deadlock occur, threads: a[12],b[15],c[20]".
			for (int i = 0; i < ids.length && i < 3; i++) {
				ThreadInfo t = tmb.getThreadInfo(ids[i]);
				if (i > 0)
					sb.append(",");
				sb.append(t.getThreadName()).append("[" + ids[i] + "]");
			}
			e.message = sb.toString();
			DataPackSender.send(e);
		}

	}
}
