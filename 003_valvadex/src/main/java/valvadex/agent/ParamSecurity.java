package valvadex.agent;

import valvadex.util.HashUtil;

/**
 * The key that masks SQL parameters is the agent's secure key; its hash goes with each
 * transaction so the collector knows which key unmasks them.
 */
public class ParamSecurity {
	public static int keyHash;

	public static void reload() {
		byte[] k = SecurityMaster.getInstance().SECURE_KEY;
		keyHash = k == null ? 0 : HashUtil.hash(k);
	}
}
