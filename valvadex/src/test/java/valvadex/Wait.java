package valvadex;

import static org.junit.jupiter.api.Assertions.*;

/** Waits for what another thread makes true, with a deadline generous enough for a busy machine. */
public class Wait {
	public interface Cond {
		boolean ok() throws Exception;
	}

	public static void until(Cond c) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			try {
				if (c.ok())
					return;
			} catch (Exception e) {
				// not there yet, such as a file still being written
				if (System.currentTimeMillis() > end)
					throw e;
			}
			assertTrue(System.currentTimeMillis() < end, "not met within 60 s");
			// Polls every 20 ms; past the deadline, a condition that throws rethrows its own
			// exception.
			Thread.sleep(20);
		}
	}
}
