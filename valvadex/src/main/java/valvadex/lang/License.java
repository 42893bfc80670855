package valvadex.lang;

/**
 * STAND-IN: the product's licence decoding cannot be had, and none is made here. getKey refuses
 * every access key, so no project code (PCODE) is ever set from a key and the collector session
 * does not connect on its own.
 */
public class License {

	public static class Key {
		public long pcode;
		public byte[] security_key;
	}

	public static Key getKey(String accessKey) {
		// Every accessKey is refused, null included, so getKey never returns a Key.
		throw new IllegalArgumentException("access key refused: licence decoding is not available in this build");
	}
}
