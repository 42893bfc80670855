/*
 * Reads the OS name, JVM vendor and Java specification version once at class load and exposes them
 * as flags and version checks.
 */
package valvadex.util;

public class SystemUtil {
	private static final String OS = System.getProperty("os.name", "").toLowerCase();
	// "1.8" is 8, "17" is 17
	private static final int JAVA = major(System.getProperty("java.specification.version", "0"));

	public static final boolean IS_WINDOWS = OS.startsWith("windows");
	public static final boolean IS_LINUX = OS.contains("linux");
	public static final boolean IS_MAC = OS.contains("mac");
	public static final boolean IS_JAVA_IBM = System.getProperty("java.vendor", "").contains("IBM");
	public static final boolean IS_JAVA_1_4 = JAVA == 4;
	public static final boolean IS_JAVA_1_5 = JAVA == 5;

	public static boolean IS_JAVA_OVER9() {
		return JAVA >= 9;
	}

	public static boolean IS_JAVA_OVER10() {
		return JAVA >= 10;
	}

	/** The Java release of a class file version, e.g. 52 gives "8" and 48 gives "1.4". */
	public static String getJavaVersion(int classVersion) {
		// The low 16 bits hold the major version, and 45 is release 1.1, so subtracting 44 gives
		// the release number.
		int v = (classVersion & 0xFFFF) - 44;
		return v < 5 ? "1." + v : Integer.toString(v);
	}

	private static int major(String v) {
		// Both "1.8" and "8" give 8; a value that is not numeric throws during class
		// initialization.
		return Integer.parseInt(v.startsWith("1.") ? v.substring(2) : v);
	}
}
