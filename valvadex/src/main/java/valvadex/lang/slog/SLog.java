package valvadex.lang.slog;

/**
 * Builds one "key=value key=value" log line. Pairs or the whole line can be wrapped in ANSI
 * colours.
 */
public class SLog {
	private final StringBuilder sb = new StringBuilder();

	public static SLog n(String key, Object value) {
		return new SLog().append(key, value);
	}

	/**
	 * Appends key, value pairs: a(k1, v1, k2, v2, ...).
	 */
	public SLog a(Object... kv) {
		// A trailing key with no value is dropped; a null key prints as "null".
		for (int i = 0; i + 1 < kv.length; i += 2) {
			append(String.valueOf(kv[i]), kv[i + 1]);
		}
		return this;
	}

	public SLog append(String key, Object value) {
		// One space between pairs, none before the first.
		if (sb.length() > 0) {
			sb.append(' ');
		}
		sb.append(key).append('=').append(value);
		return this;
	}

	public SLog red(String key, Object value) {
		return append(key, color(31, value));
	}

	public SLog green(String key, Object value) {
		return append(key, color(32, value));
	}

	public String red() {
		return color(31, sb);
	}

	public String green() {
		return color(32, sb);
	}

	public String cyan() {
		return color(36, sb);
	}

	public String str() {
		return sb.toString();
	}

	private static String color(int code, Object s) {
		// ANSI SGR codes: 31 red, 32 green, 36 cyan, and 0 resets, e.g. "\033[31mx\033[0m".
		return "\033[" + code + "m" + s + "\033[0m";
	}
}
