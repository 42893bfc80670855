package valvadex.util;

/** Lenient conversions: null or unparsable input gives 0 (or null for cString). */
public class CastUtil {
	public static int cint(Object o) {
		// Narrows without a check. Values outside the int range wrap.
		return (int) clong(o);
	}

	public static long clong(Object o) {
		if (o instanceof Number) {
			return ((Number) o).longValue();
		}
		try {
			// null throws inside the try and also gives 0. A decimal string like 1.5 gives 0.
			return Long.parseLong(o.toString().trim());
		} catch (Exception e) {
			return 0;
		}
	}

	public static String cString(Object o) {
		return o == null ? null : o.toString();
	}
}
