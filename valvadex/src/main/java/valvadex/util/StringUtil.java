package valvadex.util;

import java.util.StringTokenizer;

public class StringUtil {
	/** Blank counts as empty. */
	public static boolean isEmpty(String s) {
		return s == null || s.isBlank();
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

	public static String trim(String s) {
		return s == null ? null : s.trim();
	}

	/** Like trim, but null becomes "". */
	public static String trimEmpty(String s) {
		return s == null ? "" : s.trim();
	}

	public static String truncate(String s, int max) {
		// A null or short string comes back as is; a negative max throws for any non-null string.
		return s == null || s.length() <= max ? s : s.substring(0, max);
	}

	public static String limiting(String s, int max) {
		return truncate(s, max);
	}

	/** Splits on any of the delim chars; runs of them count as one. */
	public static String[] tokenizer(String s, String delim) {
		// A null s throws; an empty string, or one made only of delimiters, gives an empty array.
		StringTokenizer t = new StringTokenizer(s, delim);
		String[] out = new String[t.countTokens()];
		for (int i = 0; i < out.length; i++) {
			out[i] = t.nextToken();
		}
		return out;
	}

	/** Removes c from both ends. */
	public static String strip(String s, char c) {
		if (s == null) {
			return null;
		}
		int a = 0, b = s.length();
		// A string made only of c strips to empty: strip("--", '-') gives "".
		while (a < b && s.charAt(a) == c) {
			a++;
		}
		while (b > a && s.charAt(b - 1) == c) {
			b--;
		}
		return s.substring(a, b);
	}
}
