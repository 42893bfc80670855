/*
 * Null-tolerant array checks: a null array counts as empty, length 0.
 */
package valvadex.util;

public class ArrayUtil {
	public static boolean isEmpty(byte[] a) {
		return a == null || a.length == 0;
	}

	public static int len(long[] a) {
		return a == null ? 0 : a.length;
	}
}
