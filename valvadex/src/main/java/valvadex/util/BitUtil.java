package valvadex.util;

/** Packs two ints into one long key and back. */
public class BitUtil {
	public static long composite(int high, int low) {
		// low is masked so a negative value leaves the high half intact, e.g. (1, -1) gives
		// 0x1FFFFFFFF.
		return ((long) high << 32) | (low & 0xFFFFFFFFL);
	}

	public static int getHigh(long v) {
		return (int) (v >>> 32);
	}

	public static int getLow(long v) {
		return (int) v;
	}
}
