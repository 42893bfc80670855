/*
 * Sets CLOUD_PLATFORM in the given info from the system vendor file the firmware exposes.
 */
package valvadex.agent.boot;

import java.io.File;

import valvadex.lang.pack.ParamPack;
import valvadex.util.FileUtil;

// CLOUD_PLATFORM of the boot info, from the machine vendor the firmware reports.
public class CloudPlatformHelper {
	public static boolean HAS_CHECKED = false;

	public static void update(ParamPack info) {
		if (info == null)
			return;
		HAS_CHECKED = true;
		byte[] b = FileUtil.readAll(new File("/sys/class/dmi/id/sys_vendor"));
		String v = b == null ? "" : new String(b).trim();
		// A vendor that starts with one of the three prefixes sets the matching code; any other
		// vendor, or a null read taken as empty text, sets no key.
		String csp = v.startsWith("Amazon") ? "AWS"
				: v.startsWith("Google") ? "GCP" : v.startsWith("Microsoft") ? "AZURE" : null;
		if (csp != null)
			info.map.put("CLOUD_PLATFORM", csp);
	}
}
