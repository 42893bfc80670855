package valvadex.agent;

/**
 * What the transformer read of a class before the hooks see it.
 */
public class ClassDesc {
	public int version;
	public int access;
	public String name;
	public String superName;
	public String[] interfaces;
	public Class<?> classBeingRedefined;
	/**
	 * The bytes the hook is about to read.
	 */
	public byte[] bytes;

	/**
	 * True when the class names the interface itself among those it implements.
	 */
	public boolean hasInterface(String internalName) {
		if (interfaces != null) {
			for (String i : interfaces) {
				if (i.equals(internalName)) {
					return true;
				}
			}
		}
		return false;
	}
}
