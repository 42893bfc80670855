/*
 * Gathers packs on a daemon thread into batches. The first pack is awaited without limit; more are
 * then taken until waitTime() ms pass, the queue yields nothing, or the written bytes reach
 * batchMax(). Each batch becomes one ZipPack holding its pack count, gzipped only at zipMin()
 * bytes or more, and goes out through send(). Subclasses can override send and the three limits.
 */
package valvadex.agent.data;

import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPOutputStream;

import valvadex.agent.Logger;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.AbstractPack;
import valvadex.lang.pack.PackEnum;
import valvadex.lang.pack.ZipPack;
import valvadex.util.RequestQueue;

/**
 * Batches the packs handed to it into one ZipPack, gzipped once the batch passes zipMin() bytes,
 * and queues it for the collector.
 */
public class ZipPackThread extends Thread {

	private static ZipPackThread instance;

	public static synchronized ZipPackThread getInstance() {
		if (instance == null) {
			instance = new ZipPackThread();
			instance.setName("ValvaDex-ZipPack");
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	static final int ZIP_MIN = 1024;
	static final int BATCH_MAX = 256 * 1024;

	public final RequestQueue<AbstractPack> queue = new RequestQueue<AbstractPack>(1000);

	public void add(AbstractPack p) {
		DataPackSender.stamp(p);
		// A false put means the pack was not queued; it is dropped and logged, not retried.
		if (queue.put(p) == false) {
			Logger.println("ZipPack", 10, getName() + " queue full, pack dropped");
		}
	}

	// a batch takes what comes within waitTime() ms, up to batchMax() bytes
	protected long waitTime() {
		return 100;
	}

	protected int batchMax() {
		return BATCH_MAX;
	}

	protected int zipMin() {
		return ZIP_MIN;
	}

	public void run() {
		for (;;) {
			AbstractPack p = queue.get();
			try {
				ByteArrayOutputStream buf = new ByteArrayOutputStream();
				DataOutputX out = new DataOutputX(buf);
				int count = 0;
				long end = System.currentTimeMillis() + waitTime();
				do {
					PackEnum.write(out, p);
					out.flush();
					count++;
				} while (buf.size() < batchMax() && (p = queue.get(end - System.currentTimeMillis())) != null);
				send(zip(buf.toByteArray(), count));
			} catch (Throwable t) {
				Logger.println("ZipPack", 10, t);
			}
		}
	}

	ZipPack zip(byte[] packs, int count) throws Exception {
		ZipPack z = new ZipPack();
		z.count = count;
		// With the default zipMin(), a 900-byte batch is sent plain and a 1024-byte one gzipped.
		z.gzip = packs.length >= zipMin();
		if (z.gzip) {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			GZIPOutputStream gz = new GZIPOutputStream(bout);
			gz.write(packs);
			gz.close();
			packs = bout.toByteArray();
		}
		z.records = packs;
		return z;
	}

	protected void send(ZipPack z) {
		DataPackSender.send(z);
	}
}
