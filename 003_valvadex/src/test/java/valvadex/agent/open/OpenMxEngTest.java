package valvadex.agent.open;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;

import valvadex.agent.SecurityMaster;
import valvadex.agent.conf.ConfOpenMx;
import valvadex.lang.service.TxRecord;
import valvadex.perfx.java.PerfXTest;

public class OpenMxEngTest {
	@Test
	public void listedCodesOthersAndNoStatus() throws Exception {
		Field f = OpenMxEng.class.getDeclaredField("app_tx_status_count_404");
		f.setAccessible(true);
		long n = f.getLong(null);
		TxRecord tx = new TxRecord();
		for (int s : new int[] { 404, 0, 299, 299 }) {
			tx.status = s;
			OpenMxEng.countTxByStatus(tx);
		}
		assertEquals(n + 1, f.getLong(null));
		assertEquals(2L, OpenMxEng.app_tx_status_count_other.get(299));
		assertFalse(OpenMxEng.app_tx_status_count_other.containsKey(0));
	}

	@Test
	public void helpOnceThenMetricsEachInterval() throws Exception {
		PerfXTest.conf("openmx_enabled=true\nopenmx_interval=1000\n");
		SecurityMaster.getInstance().ONAME = "t";
		long before = PerfXTest.sent();
		OpenMxEng.getInstasnce();
		Thread.sleep(1500);
		ConfOpenMx.openmx_enabled = false;
		assertEquals(3, PerfXTest.sent() - before);
	}
}
