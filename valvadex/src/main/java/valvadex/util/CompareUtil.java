/*
 * Null-safe equality and a long comparison that does no subtraction.
 */
package valvadex.util;

import java.util.Objects;

public class CompareUtil {
	public static boolean equals(Object a, Object b) {
		return Objects.equals(a, b);
	}

	public static int compareTo(long a, long b) {
		return Long.compare(a, b);
	}
}
