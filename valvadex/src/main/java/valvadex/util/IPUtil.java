package valvadex.util;

import java.nio.ByteBuffer;

/** IPv4 text to and from a big-endian int. */
public class IPUtil {
	/** Anything that is not a dotted IPv4 address (an IPv6 one, say) gives 0.0.0.0. */
	public static byte[] toBytes(String ip) {
		byte[] b = new byte[4];
		try {
			String[] s = ip.split("\\.");
			for (int i = 0; i < 4; i++) {
				// Fewer than four parts or a part that is not a number gives all zeros. Parts over
				// 255 wrap into a byte.
				b[i] = (byte) Integer.parseInt(s[i].trim());
			}
		} catch (Exception e) {
			return new byte[4];
		}
		return b;
	}

	public static int toInt(String ip) {
		return ByteBuffer.wrap(toBytes(ip)).getInt();
	}

	public static String toString(int ip) {
		// >>> keeps the first octet positive, e.g. -1 gives 255.255.255.255.
		return (ip >>> 24) + "." + (ip >> 16 & 255) + "." + (ip >> 8 & 255) + "." + (ip & 255);
	}
}
