/*
 * Tests TcpSession and TcpRequestMgr. It covers how TcpSession parses key-reset replies, what a
 * session that was never opened does, and how TcpRequestMgr counts drops for each of its two
 * queues. swapQueue lets other tests capture the packs handed to the sender queue while no session
 * is open.
 */
package valvadex.agent.net;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

import valvadex.Wait;
import valvadex.agent.SecurityMaster;
import valvadex.io.DataIOException;
import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.AbstractPack;
import valvadex.lang.pack.CounterPack1;
import valvadex.lang.pack.ProfilePack;
import valvadex.util.RequestDoubleQueue;

public class TcpSessionTest {

	static DataInputX reply(long pcode, int oid, byte[] key) {
		// The reply is laid out as two leading bytes, then pcode, oid, an int, and the
		// length-prefixed key.
		return new DataInputX(new DataOutputX().writeByte(1).writeByte(-3).writeLong(pcode).writeInt(oid).writeInt(0)
				.writeIntBytes(key).toByteArray());
	}

	@Test
	public void keyResetReplyMustEchoThisAgentAndStayShort() {
		SecurityMaster secu = SecurityMaster.getInstance();
		secu.PCODE = 5;
		secu.OID = 9;
		try {
			TcpSession s = new TcpSession();
			// The key comes back only when pcode and oid match the values set on SecurityMaster.
			assertArrayEquals(new byte[] { 1, 2, 3, 4 }, s.readKeyReset(reply(5, 9, new byte[] { 1, 2, 3, 4 })));
			assertNull(s.readKeyReset(reply(6, 9, new byte[4])));
			assertNull(s.readKeyReset(reply(5, 8, new byte[4])));
			// A 2000-byte key is rejected with an exception, not returned.
			assertThrows(DataIOException.class, () -> s.readKeyReset(reply(5, 9, new byte[2000])));
		} finally {
			secu.PCODE = 0;
		}
	}

	@Test
	public void closedSessionSendsNothingAndReadsEmpty() {
		TcpSession s = new TcpSession();
		assertFalse(s.isOpen());
		assertFalse(s.send((byte) 0, true, (short) 1, new byte[3]));
		// read on a closed session gives an object whose data is null.
		assertNull(s.read().data);
	}

	public static final List<AbstractPack> handed = new CopyOnWriteArrayList<AbstractPack>();

	// With no session open each sender waits on the queue it took, or holds a pack: a queue put in
	// place of that one is drained by no thread. It records what it is handed; the old one goes back.
	public static Object swapQueue(Object old) throws Exception {
		TcpRequestMgr mgr = TcpRequestMgr.getInstance();
		// The state name contains WAITING for both WAITING and TIMED_WAITING.
		Wait.until(() -> mgr.sender.getState().toString().contains("WAITING")
				&& mgr.sender2.getState().toString().contains("WAITING"));
		Object q = mgr.queue;
		// handed is cleared only when a recorder goes in. Putting the old queue back keeps what
		// was captured, so callers can check it afterwards.
		if (old == null)
			handed.clear();
		mgr.queue = old != null ? (RequestDoubleQueue<TcpRequestMgr.Data>) old
				: new RequestDoubleQueue<TcpRequestMgr.Data>(1, 1) {
					// Records every pack offered to the first side, whether the queue keeps it or
					// drops it.
					public synchronized boolean put1(TcpRequestMgr.Data d) {
						handed.add(d.pack);
						return super.put1(d);
					}
				};
		return q;
	}

	@Test
	public void eachQueueCountsItsOwnDrops() throws Exception {
		TcpRequestMgr mgr = TcpRequestMgr.getInstance();
		Object old = swapQueue(null);
		try {
			long d1 = mgr.sendDropped1, d2 = mgr.sendDropped2;
			for (int i = 0; i < 3; i++) {
				// add puts a pack on the first side; addProfile below puts on the second, so each
				// side's drop counter moves on its own.
				mgr.add(0, true, new CounterPack1());
			}
			// other threads may add to queue 1 meanwhile
			assertTrue(mgr.sendDropped1 - d1 >= 2);
			assertEquals(d2, mgr.sendDropped2);
			mgr.addProfile(0, true, new ProfilePack());
			mgr.addProfile(0, true, new ProfilePack());
			assertEquals(d2 + 1, mgr.sendDropped2);
		} finally {
			swapQueue(old);
		}
	}
}
