package valvadex.agent.asm;

import java.io.InputStream;

import valvadex.agent.AgentTransformer;
import valvadex.org.objectweb.asm.ClassReader;
import valvadex.org.objectweb.asm.ClassWriter;
import valvadex.org.objectweb.asm.Opcodes;

/**
 * Finds common super classes by reading class files from the loader of the class being rewritten,
 * never by loading classes (the class itself may be the one in definition), and takes
 * java/lang/Object when a file cannot be read, rather than failing the class.
 */
public class ValvaDexClassWriter extends ClassWriter {
	public ValvaDexClassWriter(int flags) {
		super(flags);
	}

	/**
	 * Any failure reading either class gives java/lang/Object rather than failing the rewrite.
	 */
	protected String getCommonSuperClass(String type1, String type2) {
		try {
			ClassReader c1 = read(type1), c2 = read(type2);
			// If either type is an interface, the answer is java/lang/Object.
			if (((c1.getAccess() | c2.getAccess()) & Opcodes.ACC_INTERFACE) == 0) {
				// For each ancestor of type1, nearest first, every ancestor of type2 is tried. The
				// first match is the nearest shared class. Example: A extends B and C extends B
				// gives B.
				for (String s = type1; s != null; s = read(s).getSuperName()) {
					for (String t = type2; t != null; t = read(t).getSuperName()) {
						if (s.equals(t)) {
							return s;
						}
					}
				}
			}
		} catch (Throwable t) {
		}
		return "java/lang/Object";
	}

	private static ClassReader read(String type) throws Exception {
		// The loader of the class being rewritten. With none set, system resources are searched
		// instead.
		ClassLoader loader = AgentTransformer.hookingCtx.get();
		String file = type + ".class";
		try (InputStream in = loader != null ? loader.getResourceAsStream(file) : ClassLoader.getSystemResourceAsStream(file)) {
			return new ClassReader(in);
		}
	}
}
