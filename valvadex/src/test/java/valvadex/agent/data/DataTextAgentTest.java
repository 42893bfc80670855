/*
 * add returns true only the first time it sees a hash and text pair, and reset makes the same pair
 * count as new again.
 */
package valvadex.agent.data;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

public class DataTextAgentTest {

	@Test
	public void textGoesOutOncePerReset() {
		assertTrue(DataTextAgent.SERVICE.add(42, "/hello"));
		assertFalse(DataTextAgent.SERVICE.add(42, "/hello"));
		DataTextAgent.getInstance().reset();
		assertTrue(DataTextAgent.SERVICE.add(42, "/hello"));
	}
}
