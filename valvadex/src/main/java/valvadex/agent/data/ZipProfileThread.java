/*
 * Runs the same batching as ZipPackThread on its own singleton thread, but puts each ZipPack on
 * the profile queue.
 */
package valvadex.agent.data;

import valvadex.agent.net.TcpRequestMgr;
import valvadex.lang.pack.ZipPack;

/**
 * The ZipPackThread for profiles: its batches go on the profile queue.
 */
public class ZipProfileThread extends ZipPackThread {

	private static ZipProfileThread instance;

	public static synchronized ZipProfileThread getInstance() {
		if (instance == null) {
			instance = new ZipProfileThread();
			instance.setName("ValvaDex-ZipProfile");
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	protected void send(ZipPack z) {
		// Stamped here because DataPackSender.send, which would stamp it, is not called.
		DataPackSender.stamp(z);
		TcpRequestMgr.getInstance().addProfile(0, true, z);
	}
}
