package valvadex.agent;

import java.nio.charset.StandardCharsets;

import valvadex.util.HashUtil;

/**
 * The key that masks SQL parameters is the agent's secure key; its hash goes with each
 * transaction so the collector knows which key unmasks them.
 */
public class ParamSecurity {
	/**
	 * 0 means there is no secure key, and mask then returns the plain UTF-8 bytes.
	 */
	public static int keyHash;

	public static void reload() {
		byte[] k = SecurityMaster.getInstance().SECURE_KEY;
		// A key that hashes to 0 is treated the same as no key.
		keyHash = k == null ? 0 : HashUtil.hash(k);
	}

	/**
	 * SQL parameters as sent: encrypted with the secure key when there is one, else as they are.
	 */
	public static byte[] mask(String text) {
		byte[] b = text.getBytes(StandardCharsets.UTF_8);
		Cypher c = SecurityMaster.getInstance().cypher;
		return keyHash != 0 && c != null ? c.encrypt(b) : b;
	}
}
