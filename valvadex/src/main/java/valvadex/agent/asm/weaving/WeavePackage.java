/*
 * Holds one plug-in jar through three steps that must run in order: load reads every class entry
 * into rawEntry, parseBytes sorts each into a weaving tree or plain bytes for addClassEntry, and
 * regist files each weaving tree into the given tables by the kind its @Weaving type names. Both
 * load methods return null and parseBytes returns false after logging, instead of throwing.
 */
package valvadex.agent.asm.weaving;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import valvadex.agent.Logger;
import valvadex.agent.api.weaving.SkipLoad;
import valvadex.agent.api.weaving.Weaving;
import valvadex.org.objectweb.asm.ClassReader;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.tree.AnnotationNode;

/**
 * One weaving plug-in jar: its @Weaving classes, to be merged into the classes they name, and its
 * other classes, to be added to the loader of a class it weaves. @SkipLoad classes are dropped.
 */
public class WeavePackage {
	/**
	 * Descriptors such as Lvalvadex/agent/api/weaving/Weaving;, the form AnnotationNode.desc
	 * holds.
	 */
	static final String WEAVING = Type.getDescriptor(Weaving.class);
	static final String SKIP = Type.getDescriptor(SkipLoad.class);

	public String name;
	/**
	 * The prefix under which a woven class keeps the original bodies its plug-in calls.
	 */
	public String MethodPrefix;
	/**
	 * Keys are the entry path without .class, so a/b/C.class is kept as a/b/C.
	 */
	public Map<String, byte[]> rawEntry = new HashMap<String, byte[]>();
	public Map<String, byte[]> addClassEntry = new HashMap<String, byte[]>();
	private final List<ClassNodeX> weavings = new ArrayList<ClassNodeX>();

	public static WeavePackage load(File jar) {
		try {
			return load(jar.getName().replaceAll("\\.jar$", ""), Files.readAllBytes(jar.toPath()));
		} catch (Throwable t) {
			Logger.println("Weaving", 10, "load " + jar + " " + t);
			return null;
		}
	}

	public static WeavePackage load(String name, byte[] bytes) {
		try (JarInputStream in = new JarInputStream(new ByteArrayInputStream(bytes))) {
			WeavePackage p = new WeavePackage();
			p.name = name;
			// Every character outside letters and digits becomes an underscore, so a plug-in named
			// my-plugin.v2 gets $valvadex$my_plugin_v2$.
			p.MethodPrefix = "$valvadex$" + name.replaceAll("[^A-Za-z0-9]", "_") + "$";
			for (JarEntry e; (e = in.getNextJarEntry()) != null;) {
				if (e.getName().endsWith(".class")) {
					// Only class entries are kept, and other resources in the jar are dropped;
					// readAllBytes reads just the current entry.
					p.rawEntry.put(e.getName().substring(0, e.getName().length() - 6), in.readAllBytes());
				}
			}
			return p;
		} catch (Throwable t) {
			Logger.println("Weaving", 10, "load " + name + " " + t);
			return null;
		}
	}

	public boolean parseBytes() {
		try {
			for (Map.Entry<String, byte[]> e : rawEntry.entrySet()) {
				ClassNodeX node = new ClassNodeX();
				// Frames are skipped on reading; toBytes in WeaveUtil recomputes them for class
				// versions that need them.
				new ClassReader(e.getValue()).accept(node, ClassReader.SKIP_FRAMES);
				AnnotationNode weaving = annotation(node, WEAVING);
				// SkipLoad is tested first, so a class with both annotations is neither woven nor
				// added.
				if (annotation(node, SKIP) != null) {
					continue;
				}
				if (weaving == null) {
					addClassEntry.put(e.getKey(), e.getValue());
					continue;
				}
				node.parent = this;
				node.buildNormal();
				// A missing prefix value reads as empty, which leaves hasPrefix false.
				node.prefix = (String) value(weaving, "prefix", "");
				node.hasPrefix = node.prefix.length() > 0;
				weavings.add(node);
			}
			// A throw on any class ends parsing with false; entries handled before it stay in
			// weavings and addClassEntry.
			return true;
		} catch (Throwable t) {
			Logger.println("Weaving", 10, "parse " + name + " " + t);
			return false;
		}
	}

	public void regist(StringKeyClassNodeListMap classTable, StringKeyClassNodeListMap superTable,
			StringKeyClassNodeListMap interfaceTable) {
		for (ClassNodeX node : weavings) {
			String type = (String) value(annotation(node, WEAVING), "type", "");
			// With type super the tree is filed under its superclass, with interface under each
			// interface it lists, so under none if it lists none, and with any other value, the
			// empty default included, under its own name.
			if ("super".equals(type)) {
				superTable.add(node.superName, node);
			} else if ("interface".equals(type)) {
				for (String i : node.interfaces) {
					interfaceTable.add(i, node);
				}
			} else {
				classTable.add(node.name, node);
			}
		}
	}

	/**
	 * Only invisibleAnnotations are searched, the annotations kept in the class file but not
	 * visible at run time.
	 */
	private static AnnotationNode annotation(ClassNodeX node, String desc) {
		if (node.invisibleAnnotations != null) {
			for (AnnotationNode a : node.invisibleAnnotations) {
				if (desc.equals(a.desc)) {
					return a;
				}
			}
		}
		return null;
	}

	private static Object value(AnnotationNode a, String key, Object def) {
		// The values list alternates names and values, so i steps by two and i + 1 holds the value
		// for name i.
		for (int i = 0; a.values != null && i + 1 < a.values.size(); i += 2) {
			if (key.equals(a.values.get(i))) {
				return a.values.get(i + 1);
			}
		}
		return def;
	}

	public String toString() {
		return name + " weaving=" + weavings.size() + " added=" + addClassEntry.size();
	}
}
