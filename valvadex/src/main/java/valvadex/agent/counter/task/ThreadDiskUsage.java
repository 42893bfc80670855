package valvadex.agent.counter.task;

import java.io.File;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfSysMon;
import valvadex.util.ThreadUtil;

/**
 * Used share of the file system holding oshi_disk_path, read on its own thread since a stale
 * network mount can block.
 */
public class ThreadDiskUsage extends Thread {
	private static ThreadDiskUsage instance;
	/**
	 * Volatile so other threads see each new reading; stays 0 until the first read with a nonzero
	 * total.
	 */
	public static volatile float disk;

	public static synchronized void startThread() {
		if (instance == null) {
			instance = new ThreadDiskUsage();
			instance.setName("ValvaDex-ThreadDiskUsage");
			instance.setDaemon(true);
			instance.start();
		}
	}

	public void run() {
		while (true) {
			try {
				File f = new File(ConfSysMon.oshi_disk_path);
				long total = f.getTotalSpace();
				// A total of 0 keeps the previous value. Example: 200 GB total and 50 GB usable
				// gives 75.
				if (total > 0) {
					disk = (total - f.getUsableSpace()) * 100f / total;
				}
			} catch (Throwable t) {
				Logger.println("DiskUsage", 60, t);
			}
			// The read repeats at least 5000 ms apart whatever the interval is set to.
			ThreadUtil.sleep(Math.max(ConfSysMon.oshi_disk_interval, 5000));
		}
	}
}
