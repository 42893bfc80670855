/*
 * Feeds two transaction records into a MeterService and checks its two read-and-reset views: the
 * service bucket totals and the hit map.
 */
package valvadex.agent.counter.meter.tx;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import valvadex.lang.pack.HitMapPack1;
import valvadex.lang.service.TxRecord;

public class MeterServiceTest {

	static TxRecord tx(int elapsed, int errorLevel) {
		TxRecord t = new TxRecord();
		t.elapsed = elapsed;
		t.errorLevel = errorLevel;
		return t;
	}

	@Test
	public void transactionsFeedTheBucketsUntilReset() {
		MeterService m = new MeterService();
		m.add(tx(30, 0));
		m.add(tx(2500, 20));
		// Count is 2. Only the record with a nonzero error level counts as an error. The time sum
		// is 30 + 2500 = 2530.
		BucketService b = m.getAndResetService();
		assertEquals(2, b.count.get());
		assertEquals(1, b.error);
		assertEquals(2530, b.timeSum);
		// 30 ms falls in hit slot 3 and 2500 ms in slot 115. Only the slot of the erroneous record
		// gets an error mark.
		HitMapPack1 h = (HitMapPack1) m.getAndResetHitMap().getPack(5000);
		assertEquals(1, h.hit[3]);
		assertEquals(1, h.hit[115]);
		assertEquals(1, h.error[115]);
		assertEquals(0, h.error[3]);
		// getAndResetService emptied the bucket, so a second call finds count 0.
		assertEquals(0, m.getAndResetService().count.get());
	}
}
