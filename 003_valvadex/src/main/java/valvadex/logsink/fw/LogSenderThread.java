package valvadex.logsink.fw;

import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPOutputStream;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfLogSink;
import valvadex.agent.data.DataPackSender;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.PackEnum;
import valvadex.lang.pack.ZipPack;
import valvadex.logsink.LineLog;
import valvadex.util.RequestQueue;

/**
 * Takes log lines off the application's threads and sends them in batches: one ZipPack of
 * log-sink packs, gzipped once it reaches logsink_zip_min_size bytes.
 */
public class LogSenderThread extends Thread {
	private static LogSenderThread instance;

	public static synchronized LogSenderThread getInstance() {
		if (instance == null) {
			instance = new LogSenderThread();
			instance.setName("ValvaDex-LogSender");
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	final RequestQueue<LineLog> queue = new RequestQueue<LineLog>(ConfLogSink.logsink_queue_size);

	public void add(LineLog log) {
		queue.setCapacity(ConfLogSink.logsink_queue_size);
		if (log != null && queue.put(log) == false) {
			Logger.println("LogSink", 10, "log sink queue full, line dropped");
		}
	}

	public void run() {
		for (;;) {
			LineLog log = queue.get();
			try {
				ByteArrayOutputStream buf = new ByteArrayOutputStream();
				DataOutputX out = new DataOutputX(buf);
				ZipPack z = new ZipPack();
				// the batch takes what comes within logsink_max_wait_time, up to logsink_max_buffer_size
				long end = System.currentTimeMillis() + ConfLogSink.logsink_max_wait_time;
				do {
					for (String[] t : ConfLogSink.logsink_tags) {
						log.tags.put(t[0], t[1]);
					}
					PackEnum.write(out, log);
					z.count++;
				} while (buf.size() < ConfLogSink.logsink_max_buffer_size
						&& (log = queue.get(end - System.currentTimeMillis())) != null);
				byte[] b = buf.toByteArray();
				z.gzip = ConfLogSink.logsink_zip_enabled && b.length >= ConfLogSink.logsink_zip_min_size;
				if (z.gzip) {
					buf.reset();
					try (GZIPOutputStream gz = new GZIPOutputStream(buf)) {
						gz.write(b);
					}
					b = buf.toByteArray();
				}
				z.records = b;
				DataPackSender.send(z);
			} catch (Throwable t) {
				Logger.println("LogSink", 10, t);
			}
		}
	}
}
