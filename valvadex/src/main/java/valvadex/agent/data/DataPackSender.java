package valvadex.agent.data;

import valvadex.agent.SecurityMaster;
import valvadex.agent.net.TcpRequestMgr;
import valvadex.lang.pack.AbstractPack;
import valvadex.lang.pack.CounterPack1;
import valvadex.lang.pack.ParamPack;
import valvadex.lang.pack.ProfilePack;
import valvadex.lang.pack.TextPack;

/**
 * Stamps each pack with this agent's pcode and oid and queues it for the collector: profiles on
 * the second queue, everything else on the first.
 */
public class DataPackSender {

	/**
	 * Flushes by default.
	 */
	public static void send(AbstractPack p) {
		send(p, true);
	}

	public static void send(AbstractPack p, boolean flush) {
		stamp(p);
		TcpRequestMgr mgr = TcpRequestMgr.getInstance();
		if (p instanceof ProfilePack) {
			mgr.addProfile(0, flush, p);
		} else if (p instanceof CounterPack1) {
			// The cast picks the CounterPack1 overload, which also tracks
			// TRACE_WAITING_PACK_COUNT.
			mgr.add(0, flush, (CounterPack1) p);
		} else {
			mgr.add(0, flush, p);
		}
	}

	static void stamp(AbstractPack p) {
		p.pcode = SecurityMaster.getInstance().PCODE;
		p.oid = SecurityMaster.getInstance().OID;
		// A time already set by the caller is kept. Only 0 is replaced with the current time.
		if (p.time == 0) {
			p.time = System.currentTimeMillis();
		}
	}

	public static void sendHitMap(AbstractPack p) {
		send(p);
	}

	public static void sendBoot(ParamPack p) {
		send(p);
	}

	public static void sendText(TextPack p) {
		send(p);
	}

	public static void sendZip(TextPack p) {
		// Skips send(). The zip thread stamps the pack and batches it with others.
		ZipPackThread.getInstance().add(p);
	}
}
