package valvadex.util;

import java.util.concurrent.ThreadLocalRandom;

/** Random 64-bit ids for transactions and steps. */
public class KeyGen {
	public static long next() {
		// There is no uniqueness check. Any value can come out, including 0 and negatives.
		return ThreadLocalRandom.current().nextLong();
	}
}
