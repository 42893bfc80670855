package valvadex.agent.net;

import valvadex.agent.Logger;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.CounterPack1;
import valvadex.lang.pack.PackEnum;

/**
 * Drains the queues of TcpRequestMgr, counters first, and sends each pack once the session is
 * open; TcpRequestMgr starts two of them.
 */
public class Sender extends Thread {

	public Sender() {
		setDaemon(true);
	}

	public void run() {
		TcpRequestMgr mgr = TcpRequestMgr.getInstance();
		TcpSession session = TcpSession.getInstance();
		for (;;) {
			TcpRequestMgr.Data d = mgr.queue.get();
			// Lowered as soon as the pack leaves the queue, whether or not the send then works.
			if (d.pack instanceof CounterPack1) {
				CounterPack1.TRACE_WAITING_PACK_COUNT--;
			}
			try {
				DataOutputX out = new DataOutputX();
				PackEnum.write(out, d.pack);
				byte[] b = out.toByteArray();
				// Serialized before waiting, so this thread holds one pack while the session is
				// down. A failed send is not retried. Only body bytes of sent packs are counted.
				session.waitForConnection();
				if (session.send(d.flag, d.flush, d.pack.getPackType(), b)) {
					mgr.sendBytes += b.length;
					mgr.sendPack++;
				}
			} catch (Throwable t) {
				Logger.println("Sender", 10, t);
			}
		}
	}
}
