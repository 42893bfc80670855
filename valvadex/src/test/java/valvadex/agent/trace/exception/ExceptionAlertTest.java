/*
 * DoService limits alerts to one for each exception class and service within an interval. A repeat
 * of the same error is counted as ignored, a different class gets its own entry, and
 * resetIgnoreRecord clears entries older than the time it is given.
 */
package valvadex.agent.trace.exception;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import valvadex.agent.stat.ErrorArg;

public class ExceptionAlertTest {

	@Test
	public void alertsOncePerIntervalPerErrorAndAgainAfterReset() {
		ErrorArg a = new ErrorArg();
		a.className = "java.io.IOException";
		a.service_hash = 5;
		ExceptionAlert.Item item = new ExceptionAlert.Item(null, a, ExceptionAlert.M_SERVICE);
		DoService.process(item);
		DoService.process(item);
		// The table has only one entry here, so the first value is that entry.
		ExceptionAlert.TIMECNT t = DoService.LIMIT.table.values().nextElement();
		assertEquals(1, t.ignored);
		a.className = "java.lang.IllegalStateException";
		DoService.process(item);
		assertEquals(2, DoService.LIMIT.table.size());
		// A time just past now makes every entry old enough to be cleared.
		DoService.resetIgnoreRecord(System.currentTimeMillis() + 1);
		assertEquals(0, DoService.LIMIT.table.size());
		DoService.process(item);
		t = DoService.LIMIT.table.values().nextElement();
		assertTrue(t.last_alert_time > 0);
		// The entry built after the reset has a fresh alert time and no ignored count.
		assertEquals(0, t.ignored);
	}
}
