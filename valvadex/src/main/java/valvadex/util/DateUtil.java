package valvadex.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {
	public static long now() {
		return System.currentTimeMillis();
	}

	/** The agent's clock; the same as now() while no server clock offset is applied. */
	public static long currentTime() {
		return now() + getServerDelta();
	}

	public static long getServerDelta() {
		return 0;
	}

	// set from the wall clock at start, so that a time of 0 lies long before every reading
	private static final long NANO_BASE = System.currentTimeMillis() - System.nanoTime() / 1000000L;

	/** Monotonic milliseconds, for intervals that must not jump with the wall clock. */
	public static long nanoToMillis() {
		// Starts close to the wall clock, then advances only with nanoTime.
		return NANO_BASE + System.nanoTime() / 1000000L;
	}

	public static String timestamp() {
		return timestamp(currentTime());
	}

	public static String timestamp(long time) {
		return format(time, "yyyy-MM-dd HH:mm:ss.SSS");
	}

	public static String format(long time, String pattern) {
		// A new format on each call, since SimpleDateFormat is not thread-safe.
		return new SimpleDateFormat(pattern).format(new Date(time));
	}

	public static long getMinUnit(long time) {
		// For example, 125000 ms is minute unit 2.
		return time / 60000L;
	}

	public static long getFiveMinUnit(long time) {
		// For example, 600000 ms is five-minute unit 2.
		return time / 300000L;
	}
}
