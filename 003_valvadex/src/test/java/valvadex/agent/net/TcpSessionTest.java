package valvadex.agent.net;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import valvadex.agent.Cypher;
import valvadex.agent.SecurityMaster;
import valvadex.io.DataIOException;
import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.CounterPack1;
import valvadex.lang.pack.ProfilePack;

public class TcpSessionTest {

	static DataInputX reply(long pcode, int oid, byte[] key) {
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
			assertArrayEquals(new byte[] { 1, 2, 3, 4 }, s.readKeyReset(reply(5, 9, new byte[] { 1, 2, 3, 4 })));
			assertNull(s.readKeyReset(reply(6, 9, new byte[4])));
			assertNull(s.readKeyReset(reply(5, 8, new byte[4])));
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
		assertNull(s.read().data);
	}

	@Test
	public void eachQueueCountsItsOwnDrops() {
		TcpRequestMgr mgr = TcpRequestMgr.getInstance();
		mgr.queue.setCapacity(1, 1);
		long d1 = mgr.sendDropped1, d2 = mgr.sendDropped2;
		// the two senders hold one pack each while no session is open, so 3 of 6 fit in queue 1
		for (int i = 0; i < 6; i++) {
			mgr.add(0, true, new CounterPack1());
		}
		assertTrue(mgr.sendDropped1 - d1 >= 3);
		assertEquals(d2, mgr.sendDropped2);
		mgr.addProfile(0, true, new ProfilePack());
		mgr.addProfile(0, true, new ProfilePack());
		assertEquals(d2 + 1, mgr.sendDropped2);
	}

	@Test
	public void cypherRoundTrip() {
		Cypher c = new Cypher("secret".getBytes(), 0);
		byte[] msg = "hello agent".getBytes();
		byte[] enc = c.encrypt(msg);
		assertFalse(new String(enc).contains("hello"));
		assertArrayEquals(msg, c.decrypt(enc, 0, enc.length));
	}
}
