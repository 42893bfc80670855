package valvadex.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

public class RequestQueueTest {

	@Test
	public void putRefusesPastCapacityAndTimedGetGivesUp() {
		RequestQueue<String> q = new RequestQueue<String>(2);
		assertTrue(q.put("a"));
		assertTrue(q.put("b"));
		assertFalse(q.put("c"));
		assertEquals("a", q.get());
		assertEquals("b", q.get(100));
		long t = System.currentTimeMillis();
		assertNull(q.get(200));
		assertTrue(System.currentTimeMillis() - t >= 150);
	}
}
