package valvadex.util;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.TimeZone;

/** Formats and parses log dates in one time zone. */
public class DateTimeHelper {
	/**
	 * Fixed when the helper is built. Later changes to the default zone do not affect it.
	 */
	private final ZoneId zone;
	private final DateTimeFormatter datetime, ymd;

	private DateTimeHelper(ZoneId zone) {
		this.zone = zone;
		// These formatters are immutable and thread-safe, so one helper can be shared.
		datetime = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS").withZone(zone);
		ymd = DateTimeFormatter.ofPattern("yyyyMMdd").withZone(zone);
	}

	public static DateTimeHelper getDateTimeHelper() {
		return getDateTimeHelper(TimeZone.getDefault());
	}

	/**
	 * Built fresh on each call. The zone is taken at that moment.
	 */
	public static DateTimeHelper getDateTimeHelper(TimeZone tz) {
		return new DateTimeHelper(tz.toZoneId());
	}

	public String datetime(long ms) {
		return datetime.format(Instant.ofEpochMilli(ms));
	}

	public String yyyymmdd(long ms) {
		return ymd.format(Instant.ofEpochMilli(ms));
	}

	/** Start of that day in ms, or 0 when the text is no yyyyMMdd date. */
	public long yyyymmdd(String date) {
		try {
			// Midnight in this helper's zone, not in UTC.
			return LocalDate.parse(date, ymd).atStartOfDay(zone).toInstant().toEpochMilli();
		} catch (Exception e) {
			return 0;
		}
	}

	/** The time delta months later (earlier when negative). */
	public long getMonth(long ms, int delta) {
		// The day is clamped at month end, e.g. day 31 plus one month into a 30-day month gives
		// day 30.
		return Instant.ofEpochMilli(ms).atZone(zone).plusMonths(delta).toInstant().toEpochMilli();
	}
}
