package valvadex.agent;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import valvadex.org.objectweb.asm.ClassReader;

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

	// per loader, the interfaces and super class each type's class file names; weak, so they go
	// with the loader
	private static final Map<ClassLoader, Map<String, String[]>> supers = Collections
			.synchronizedMap(new WeakHashMap<ClassLoader, Map<String, String[]>>());
	/**
	 * Cache for isA, built on the first call and reused for this class. It never includes the
	 * class's own name.
	 */
	private HashSet<String> types;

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

	/**
	 * True when the class reaches the type through its interfaces, theirs or its super classes',
	 * read from the class files its loader holds, never by loading a class.
	 */
	public boolean isA(String internalName) {
		if (types == null) {
			// Only meaningful on the transforming thread. Elsewhere the loader is null and system
			// resources are read.
			ClassLoader loader = AgentTransformer.hookingCtx.get();
			Map<String, String[]> known = supers.computeIfAbsent(loader, k -> new ConcurrentHashMap<String, String[]>());
			HashSet<String> t = new HashSet<String>();
			ArrayList<String> todo = new ArrayList<String>();
			todo.add(superName);
			if (interfaces != null)
				Collections.addAll(todo, interfaces);
			while (todo.size() > 0) {
				String s = todo.remove(todo.size() - 1);
				// Each type is expanded once, even when several paths reach it.
				if (s == null || "java/lang/Object".equals(s) || !t.add(s))
					continue;
				// not computeIfAbsent: reading may load a class, and its transform come back here
				String[] up = known.get(s);
				if (up == null)
					known.put(s, up = read(loader, s));
				Collections.addAll(todo, up);
			}
			types = t;
		}
		return types.contains(internalName);
	}

	/**
	 * Interfaces come first and the super class last. For a type with no super class, that last
	 * entry is null.
	 */
	private static String[] read(ClassLoader loader, String type) {
		String file = type + ".class";
		try (InputStream in = loader != null ? loader.getResourceAsStream(file) : ClassLoader.getSystemResourceAsStream(file)) {
			ClassReader cr = new ClassReader(in);
			String[] i = cr.getInterfaces(), r = Arrays.copyOf(i, i.length + 1);
			r[i.length] = cr.getSuperName();
			return r;
		} catch (Throwable e) {
			return new String[0];
		}
	}
}
