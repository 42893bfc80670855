package valvadex.logsink.fw;

import valvadex.agent.conf.ConfLogSink;
import valvadex.agent.data.ZipPackThread;
import valvadex.logsink.LineLog;

/**
 * Takes log lines off the application's threads and sends them in batches: one ZipPack of
 * log-sink packs, gzipped once it reaches logsink_zip_min_size bytes.
 */
public class LogSenderThread extends ZipPackThread {
	private static LogSenderThread instance;

	/**
	 * Synchronized, so only one sender thread is ever started.
	 */
	public static synchronized LogSenderThread getInstance() {
		if (instance == null) {
			instance = new LogSenderThread();
			instance.setName("ValvaDex-LogSender");
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	public void add(LineLog log) {
		// Reapplied on every add, so a changed logsink_queue_size takes effect without a restart.
		queue.setCapacity(ConfLogSink.logsink_queue_size);
		if (log != null) {
			for (String[] t : ConfLogSink.logsink_tags) {
				// Configured tags overwrite any same-named tag the line already had.
				log.tags.put(t[0], t[1]);
			}
			super.add(log);
		}
	}

	protected long waitTime() {
		return ConfLogSink.logsink_max_wait_time;
	}

	protected int batchMax() {
		return ConfLogSink.logsink_max_buffer_size;
	}

	protected int zipMin() {
		// With zip off, MAX_VALUE means no batch reaches the gzip size.
		return ConfLogSink.logsink_zip_enabled ? ConfLogSink.logsink_zip_min_size : Integer.MAX_VALUE;
	}
}
