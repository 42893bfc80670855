/*
 * Pushes class bytes through instrumentation hooks and defines the rewritten classes, the way a
 * transformer would. desc reads the class header into a ClassDesc, apply runs one hook through an
 * ASM reader and writer pair, and define chains every hook in array order before defining the
 * result. loadClass catches names that start with one of the prefixes and builds them from their
 * own resource bytes through define, so classes loaded from those packages are rewritten too; any
 * other name goes to the parent loader.
 */
package valvadex.agent.asm;

import java.io.InputStream;

import valvadex.agent.ClassDesc;
import valvadex.org.objectweb.asm.ClassReader;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.ClassWriter;

/**
 * Runs hooks over class bytes the way the transformer does, and defines the result in a fresh
 * loader that takes the named packages from itself.
 */
public class Rewrite extends ClassLoader {
	private final IASM[] hooks;
	private final String[] prefixes;

	public Rewrite(String[] prefixes, IASM... hooks) {
		super(Rewrite.class.getClassLoader());
		this.prefixes = prefixes;
		this.hooks = hooks;
	}

	public static ClassDesc desc(byte[] b) {
		ClassReader cr = new ClassReader(b);
		ClassDesc d = new ClassDesc();
		// Bytes 6 and 7 of a class file hold the major version, big-endian: 0x00 0x34 gives 52, a
		// Java 8 class.
		d.version = ((b[6] & 0xff) << 8) | (b[7] & 0xff);
		d.access = cr.getAccess();
		d.name = cr.getClassName();
		d.superName = cr.getSuperName();
		d.interfaces = cr.getInterfaces();
		d.bytes = b;
		return d;
	}

	public static byte[] apply(IASM hook, byte[] b) {
		ClassDesc d = desc(b);
		// Versions up to 50 get only max stack and locals recomputed; newer versions also get
		// their stack map frames computed.
		ClassWriter cw = new ClassWriter(d.version <= 50 ? ClassWriter.COMPUTE_MAXS
				: ClassWriter.COMPUTE_MAXS | ClassWriter.COMPUTE_FRAMES) {
			// Frame computation looks up common super types through this loader, so every type the
			// hooked code touches must be visible to the test class loader.
			protected ClassLoader getClassLoader() {
				return Rewrite.class.getClassLoader();
			}
		};
		ClassVisitor cv = hook.transform(cw, d.name, d);
		// A hook that hands back the writer itself wants no change, so the original array is
		// returned as it is, without re-encoding.
		if (cv == cw) {
			return b;
		}
		// EXPAND_FRAMES passes frames to the visitor in expanded form, which ASM's frame-aware
		// method adapters need.
		new ClassReader(b).accept(cv, ClassReader.EXPAND_FRAMES);
		return cw.toByteArray();
	}

	public static byte[] bytes(String className) throws Exception {
		try (InputStream in = Rewrite.class.getClassLoader().getResourceAsStream(className.replace('.', '/') + ".class")) {
			// Null when the class file is not on the test class path.
			return in == null ? null : in.readAllBytes();
		}
	}

	public Class<?> define(String name, byte[] b) {
		// Each hook works on the output of the hook before it.
		for (IASM h : hooks) {
			b = apply(h, b);
		}
		return defineClass(name, b, 0, b.length);
	}

	protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		synchronized (getClassLoadingLock(name)) {
			Class<?> c = findLoadedClass(name);
			// The loop stops at the first prefix that yields a class. Names that match no prefix,
			// or whose bytes are not found, fall through to the parent loader.
			for (int i = 0; c == null && i < prefixes.length; i++) {
				if (name.startsWith(prefixes[i])) {
					try {
						byte[] b = bytes(name);
						c = b == null ? null : define(name, b);
					} catch (Exception e) {
						// A failure to read or define the class is reported as
						// ClassNotFoundException, with the failure as its cause.
						throw new ClassNotFoundException(name, e);
					}
				}
			}
			return c != null ? c : super.loadClass(name, resolve);
		}
	}
}
