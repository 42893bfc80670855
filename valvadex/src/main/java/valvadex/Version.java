/*
 * Holds the one version string, which getFullVersion returns unchanged.
 */
package valvadex;

public class Version {
	public static final String VERSION = "1.0.0";

	public static String getFullVersion() {
		return VERSION;
	}
}
