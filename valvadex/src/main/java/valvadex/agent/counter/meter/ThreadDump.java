/*
 * Runs a daemon thread that checks once a second for a request set by trigger and writes a dump of
 * every thread to the agent log, at most once a minute. trigger starts the thread through
 * getInstance if needed.
 */
package valvadex.agent.counter.meter;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;

import valvadex.agent.Logger;
import valvadex.util.ThreadUtil;

/**
 * Writes a dump of all threads to the agent log when triggered, at most once a minute.
 */
public class ThreadDump extends Thread {
	private static ThreadDump instance;

	public static synchronized ThreadDump getInstance() {
		if (instance == null) {
			instance = new ThreadDump();
			instance.setName("ValvaDex-ThreadDump");
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	private volatile boolean requested;

	public static void trigger() {
		getInstance().requested = true;
	}

	public void run() {
		long last = 0;
		while (true) {
			ThreadUtil.sleep(1000);
			if (requested == false)
				continue;
			// The flag is cleared before the rate check, so a request arriving within a minute of
			// the last dump is dropped, not deferred.
			requested = false;
			long now = System.currentTimeMillis();
			if (now - last < 60000)
				continue;
			last = now;
			try {
				StringBuilder sb = new StringBuilder("thread dump\n");
				// Both false arguments leave out locked monitors and synchronizers, so the dump
				// holds each thread's state and stack only.
				for (ThreadInfo t : ManagementFactory.getThreadMXBean().dumpAllThreads(false, false))
					sb.append(t);
				Logger.println("THREAD-DUMP", sb.toString());
			} catch (Throwable t) {
				Logger.println("THREAD-DUMP", 10, t);
			}
		}
	}
}
