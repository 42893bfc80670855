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
 * Batches the packs handed to it into one ZipPack, gzipped once the batch passes ZIP_MIN bytes,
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

	private final RequestQueue<AbstractPack> queue = new RequestQueue<AbstractPack>(1000);

	public void add(AbstractPack p) {
		DataPackSender.stamp(p);
		if (queue.put(p) == false) {
			Logger.println("ZipPack", 10, getName() + " queue full, pack dropped");
		}
	}

	public void run() {
		for (;;) {
			AbstractPack p = queue.get();
			try {
				ByteArrayOutputStream buf = new ByteArrayOutputStream();
				DataOutputX out = new DataOutputX(buf);
				int count = 0;
				// takes what else is waiting, up to the batch limit
				do {
					PackEnum.write(out, p);
					out.flush();
					count++;
				} while (buf.size() < BATCH_MAX && (p = queue.get(100)) != null);
				send(zip(buf.toByteArray(), count));
			} catch (Throwable t) {
				Logger.println("ZipPack", 10, t);
			}
		}
	}

	static ZipPack zip(byte[] packs, int count) throws Exception {
		ZipPack z = new ZipPack();
		z.count = count;
		z.gzip = packs.length >= ZIP_MIN;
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
