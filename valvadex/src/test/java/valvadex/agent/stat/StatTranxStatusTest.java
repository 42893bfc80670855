/*
 * StatTranxStatus keeps an entry for each pair of status and URL hash. send turns the table into a
 * StatGeneralPack, hands it to ZipPackThread, and empties the table. The test puts a capturing
 * ZipPackThread into the private singleton field through reflection.
 */
package valvadex.agent.stat;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;

import valvadex.agent.data.ZipPackThread;
import valvadex.lang.pack.AbstractPack;
import valvadex.lang.pack.StatGeneralPack;
import valvadex.lang.value.MapValue;

public class StatTranxStatusTest {

	@Test
	public void countsThenSendsStatusAndUrlAndStartsOver() throws Exception {
		AbstractPack[] sent = new AbstractPack[1];
		Field f = ZipPackThread.class.getDeclaredField("instance");
		f.setAccessible(true);
		Object old = f.get(null);
		// This subclass keeps the pack instead of queuing it; the real instance is put back in
		// finally.
		f.set(null, new ZipPackThread() {
			public void add(AbstractPack p) {
				sent[0] = p;
			}
		});
		try {
			StatTranxStatus s = StatTranxStatus.getInstance();
			// getService returns the same entry for the same pair, so both increments land in one
			// entry and size is 1.
			s.getService(404, 77).count++;
			s.getService(404, 77).error++;
			assertEquals(1, s.size());
			s.send(60000);
			assertEquals(0, s.size());
			MapValue d = ((StatGeneralPack) sent[0]).data;
			// Each column is a list with one element for each entry; this pack has no ip column.
			assertEquals("[404]", d.get("status").toString());
			assertEquals("[77]", d.get("url").toString());
			assertEquals("[1]", d.get("count").toString());
			assertNull(d.get("ip"));
		} finally {
			f.set(null, old);
		}
	}
}
