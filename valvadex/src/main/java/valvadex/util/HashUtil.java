package valvadex.util;

import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

/** Text hashes sent in place of the text itself; the same text always gives the same hash. */
public class HashUtil {
	public static int hash(String s) {
		return s == null ? 0 : hash(s.getBytes(StandardCharsets.UTF_8));
	}

	public static int hash(byte[] b) {
		CRC32 c = new CRC32();
		c.update(b);
		// CRC32 is an unsigned 32-bit value. The cast keeps its bits as a signed int.
		return (int) c.getValue();
	}

	public static long hash64(String s) {
		// String.hashCode goes in the high half and CRC32 in the low half. A null string throws
		// here.
		return BitUtil.composite(s.hashCode(), hash(s));
	}
}
