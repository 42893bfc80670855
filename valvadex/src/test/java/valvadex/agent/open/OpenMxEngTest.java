/*
 * Tests OpenMxEng. countTxByStatus keeps 404 in its own static counter and other nonzero codes in
 * a map, and ignores status 0. Each call to process hands packs to the request queue, which is
 * captured through TcpSessionTest.swapQueue.
 */
package valvadex.agent.open;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.jupiter.api.Test;

import valvadex.agent.SecurityMaster;
import valvadex.agent.net.TcpSessionTest;
import valvadex.lang.pack.open.OpenMxHelpPack;
import valvadex.lang.pack.open.OpenMxPack;
import valvadex.lang.service.TxRecord;

public class OpenMxEngTest {
	@Test
	public void listedCodesOthersAndNoStatus() throws Exception {
		// The counter is private and static, so it is read through reflection before and after,
		// and counts left by earlier calls do not matter.
		Field f = OpenMxEng.class.getDeclaredField("app_tx_status_count_404");
		f.setAccessible(true);
		long n = f.getLong(null);
		TxRecord tx = new TxRecord();
		for (int s : new int[] { 404, 0, 299, 299 }) {
			tx.status = s;
			OpenMxEng.countTxByStatus(tx);
		}
		assertEquals(n + 1, f.getLong(null));
		// The two calls with 299 give 2 in the map for other codes.
		assertEquals(2L, OpenMxEng.app_tx_status_count_other.get(299));
		assertFalse(OpenMxEng.app_tx_status_count_other.containsKey(0));
	}

	@Test
	public void helpOnceThenMetricsEachInterval() throws Exception {
		SecurityMaster.getInstance().ONAME = "t";
		Method process = OpenMxEng.class.getDeclaredMethod("process");
		process.setAccessible(true);
		OpenMxEng eng = new OpenMxEng();
		Object old = TcpSessionTest.swapQueue(null);
		try {
			// two rounds of the engine's loop
			process.invoke(eng);
			process.invoke(eng);
		} finally {
			TcpSessionTest.swapQueue(old);
		}
		// The first round sends the help pack and one metrics pack; the second round sends only
		// metrics. That gives one help pack and two metrics packs in total.
		assertEquals(1, TcpSessionTest.handed.stream().filter(p -> p instanceof OpenMxHelpPack).count());
		assertEquals(2, TcpSessionTest.handed.stream().filter(p -> p instanceof OpenMxPack).count());
	}
}
