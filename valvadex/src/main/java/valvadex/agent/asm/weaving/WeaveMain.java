/*
 * Builds weaving tables from plugin jars and merges their bytecode into target classes as they
 * load. load() gathers packages from the weaving directory under valvadex.home and from jars
 * bundled on the agent classpath, parses them, and registers their classes into three lookup
 * tables keyed by exact class, superclass and interface. At class-load time, weaving(ClassLoader,
 * byte[], ClassDesc) picks matching weaving classes from those tables and runs each through
 * doWeavingReal. doWeavingReal adds new methods and fields, wraps existing methods, and chains
 * extra constructor or static-initializer code. load() must run before any lookup, since the
 * tables start empty.
 */
package valvadex.agent.asm.weaving;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import valvadex.agent.ClassDesc;
import valvadex.agent.Configure;
import valvadex.agent.JavaAgent;
import valvadex.agent.Logger;
import valvadex.agent.asm.IASM;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.conf.ConfWeaving;
import valvadex.lang.var.I2;
import valvadex.org.objectweb.asm.ClassReader;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.commons.JSRInlinerAdapter;
import valvadex.org.objectweb.asm.commons.Method;
import valvadex.org.objectweb.asm.tree.AbstractInsnNode;
import valvadex.org.objectweb.asm.tree.FieldNode;
import valvadex.org.objectweb.asm.tree.MethodInsnNode;
import valvadex.org.objectweb.asm.tree.MethodNode;
import valvadex.util.AnsiPrint;
import valvadex.util.FileUtil;
import valvadex.util.LinkedMap;
import valvadex.util.LinkedSet;
import valvadex.util.StringEnumer;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.StringLinkedSet;
import valvadex.util.SystemUtil;

/**
 * Static-only holder; the three tables and the dedup set below are shared by every weaving call in
 * the process.
 */
public class WeaveMain {
	/**
	 * Set once at the end of load(); true when at least one of the three tables holds an entry.
	 */
	static boolean _hasWeave = false;

	/**
	 * Weaving classes keyed by the exact target class name they apply to.
	 */
	static StringKeyClassNodeListMap classTable = new StringKeyClassNodeListMap();
	/**
	 * Weaving classes keyed by a superclass name; targets are matched through ClassDesc.superName.
	 */
	static StringKeyClassNodeListMap superTable = new StringKeyClassNodeListMap();
	/**
	 * Weaving classes keyed by an interface name; checked only when neither the exact nor the
	 * super table matched.
	 */
	static StringKeyClassNodeListMap interfaceTable = new StringKeyClassNodeListMap();

	/**
	 * Directory jars are pushed first and push keeps the first entry per name, so a file in the
	 * weaving directory shadows a bundled jar of the same package name.
	 */
	public static void load() {
		StringKeyLinkedMap<WeavePackage> compTable = new StringKeyLinkedMap<WeavePackage>();

		if (ConfWeaving.weaving_plugin_enabled) {
			File root = new File(System.getProperty("valvadex.home", "."), "weaving");
			if (root.exists()) {
				listup(root, compTable);
			}
		}
		// The cleaned set is written back to ConfWeaving so later readers of weaving_reserved see
		// it without webflux entries.
		ConfWeaving.weaving_reserved = removeWeavingWebfluxSet(ConfWeaving.weaving_reserved);

		StringLinkedSet reserved = ConfWeaving.weaving_reserved;
		if (reserved != null && reserved.size() > 0) {
			StringEnumer en = reserved.elements();
			while (en.hasMoreElements()) {
				String jarname = en.nextString();
				// Each reserved name is resolved to a bundled jar; names with no matching resource
				// yield null or empty bytes and are skipped.
				byte[] buf = embWeavingPlugin(jarname);
				int len = buf == null ? 0 : buf.length;
				if (len > 0) {
					push(compTable, event(WeavePackage.load(jarname, buf)));
				}
			}
		}

		Enumeration<WeavePackage> en = compTable.values();
		while (en.hasMoreElements()) {
			WeavePackage w = en.nextElement();
			// Packages whose bytes fail to parse are left out of every table.
			boolean ok = w.parseBytes();

			if (ok) {
				w.regist(classTable, superTable, interfaceTable);
				// The raw jar bytes are dropped once registered, since only the parsed class nodes
				// are used afterward.
				w.rawEntry = null;
				Logger.println("Weaving", AnsiPrint.green("Load " + w));
			}
		}
		_hasWeave = classTable.size() > 0 //
				|| superTable.size() > 0 //
				|| interfaceTable.size() > 0 //
		;

	}

	/**
	 * Only regular files ending in ".jar" are taken; subdirectories and other files are ignored.
	 */
	public static void listup(File root, StringKeyLinkedMap<WeavePackage> compTable) {
		File[] files = root.listFiles();
		for (File jar : files) {
			if (jar.isFile() && jar.getName().endsWith(".jar")) {
				push(compTable, event(WeavePackage.load(jar)));
			}
		}
	}

	/**
	 * Reports the package to WConf and swallows any error; a null package makes p.name throw,
	 * which is caught, so null passes through to push, which ignores it.
	 */
	private static WeavePackage event(WeavePackage p) {
		try {
			WConf.loaded(p.name);
		} catch (Throwable t) {
		}
		return p;
	}

	/**
	 * First-wins insert keyed by package name; a later package with the same name is dropped.
	 */
	private static void push(StringKeyLinkedMap<WeavePackage> table, WeavePackage newComp) {
		if (newComp == null) {
			return;
		}
		WeavePackage w = table.get(newComp.name);
		if (w == null) {
			table.put(newComp.name, newComp);
		}
	}

	/**
	 * Reads the resource "/weaving/<jarname>.jar" next to JavaAgent; returns null when the
	 * resource is absent or reading fails.
	 */
	private static byte[] embWeavingPlugin(String jarname) {
		try {
			byte[] newBytes = null;
			InputStream is = JavaAgent.class.getResourceAsStream("/weaving/" + jarname + ".jar");
			if (is != null) {
				newBytes = FileUtil.readAll(is);
				is.close();
			}
			return newBytes;
		} catch (Exception e) {
		}
		return null;
	}

	public static List<ClassNodeX> getForThis(String name) {
		return classTable.get(name);
	}

	public static List<ClassNodeX> getForSuper(String name) {
		return superTable.get(name);
	}

	public static List<ClassNodeX> getForInterface(String name) {
		return interfaceTable.get(name);
	}

	static boolean weaving_dump_enabled = "true".equalsIgnoreCase(System.getProperty("weaving_dump"));

	/**
	 * Extra classes the package declares are injected into the loader before the target is
	 * rewritten, so the woven code can reference them.
	 */
	public static byte[] weaving(ClassLoader loader, ClassNodeX weavingClassNode, byte[] classfileBuffer)
			throws IOException {

		loadNotWeaving(loader, weavingClassNode);

		return doWeavingReal(weavingClassNode, classfileBuffer);
	}

	// where/how to remove from cache?
	private static LinkedSet<I2> added = new LinkedSet<I2>().setMax(10000);

	/**
	 * Returns the rewritten class bytes, or the unchanged input when the version check or the
	 * static/non-static check fails.
	 */
	static byte[] doWeavingReal(ClassNodeX weavingClassNode, byte[] classfileBuffer) {

		String methodPrefix = weavingClassNode.parent.MethodPrefix;

		ClassNodeX originClassNode = new ClassNodeX();

		// EXPAND_FRAMES gives uncompressed stack map frames, which the tree nodes need before
		// instructions are moved between methods.
		new ClassReader(classfileBuffer).accept(originClassNode, ClassReader.EXPAND_FRAMES);

		originClassNode.buildNormal();

		// A weaving class compiled for a newer class-file version than the target is rejected
		// unless the ignore flag is set, in which case only a warning is logged.
		if (weavingClassNode.version > originClassNode.version) {
			if (ConfWeaving.weaving_ignore_compile_version_enabled) {
				Logger.println("Weaving", AnsiPrint.green("Warning ") + weavingClassNode.name + ","
						+ AnsiPrint.green("weaving-class-ver(" + SystemUtil.getJavaVersion(weavingClassNode.version)
								+ ") is higher then target-class-ver("
								+ SystemUtil.getJavaVersion(originClassNode.version) + ")"));
			} else {
				Logger.println("Weaving", AnsiPrint.red("Error ") + weavingClassNode.name + ","
						+ AnsiPrint.red("weaving-class-ver(" + SystemUtil.getJavaVersion(weavingClassNode.version)
								+ ") is higher then target-class-ver("
								+ SystemUtil.getJavaVersion(originClassNode.version) + ")"));
				return classfileBuffer;
			}
		}

		Enumeration<LinkedMap.LinkedEntry<Method, MethodNodeWrap>> en = weavingClassNode.methodMap.entries();

		while (en.hasMoreElements()) {
			LinkedMap.LinkedEntry<Method, MethodNodeWrap> ent = en.nextElement();

			// Abstract weaving methods carry no body and only declare signatures, so there is
			// nothing to copy.
			if (AsmUtil.isAbstract(ent.getValue().method.access)) {
				continue;
			}

			MethodNodeWrap value = ent.getValue();
			if (value.skip) {
				continue;
			}

			Method selectKey = ent.getKey();

			MethodNodeWrap weavingMethodWrap = ent.getValue();

			// References to the weaving class name inside the method are rewritten to the target
			// class name so the copied code resolves against the target.
			MethodNode weavingMethodNode = WeaveUtil.replace(weavingMethodWrap.method, weavingClassNode.name,
					originClassNode.name);

			// Static initializers are always routed to weavingClassConstructor, whatever their
			// content.
			if (weavingMethodNode.name.equals("<clinit>")) {
				weavingClassConstructor(selectKey, originClassNode, weavingMethodNode, methodPrefix);
			} else if (weavingMethodNode.name.equals("<init>")) {
				// 신규 Constructor
				if (!WeaveUtil.isEmptyConst(weavingMethodNode)) {
					// Constructors that WeaveUtil.isEmptyConst reports as empty add nothing, so
					// only non-empty ones are chained into the target.
					weavingConstructor(selectKey, originClassNode, weavingMethodNode, methodPrefix);
				}
			} else if (!originClassNode.methodMap.containsKey(selectKey)) {

				// Whether the method calls through to the original is computed here only while
				// hasChecked is false; otherwise the stored isOriginMethodCall is reused.
				if (!weavingMethodWrap.hasChecked) {
					weavingMethodWrap.isOriginMethodCall = OriginMethodCall
							.findOriginMethodCall(weavingMethodNode.instructions) != null;
				}
				// A new method that calls an original which the target lacks is dropped; one that
				// does not is appended and indexed by its current position in methods.
				if (!weavingMethodWrap.isOriginMethodCall) {
					originClassNode.methodMap.put(selectKey,
							new MethodNodeWrap(originClassNode.methods.size(), weavingMethodNode));
					originClassNode.methods.add(weavingMethodNode);

				}
			} else {
				// 이중 call
				MethodNodeWrap oldOrigin = originClassNode.methodMap.get(selectKey);

				// Replacing a method with one of different static-ness would break every call site
				// and the local-slot layout, so the whole class is left unwoven.
				if (AsmUtil.isStatic(oldOrigin.method.access) != AsmUtil.isStatic(weavingMethodNode.access)) {
					Logger.println("Weaving",
							"weaving fail, different static/nonstatic, " + originClassNode.name + " " + selectKey);
					return classfileBuffer;
				}

				OriginMethodCall replaceResult = new OriginMethodCall(originClassNode.name, weavingMethodNode)
						.replace(methodPrefix);

				// The woven body takes over the original access flags so visibility and modifiers
				// of the target method stay as they were.
				replaceResult.getMethodNode().access = oldOrigin.method.access;

				// When merged, the original body is kept under methodPrefix + its name and the
				// woven body takes the original key; e.g. prefix "_v_" and method "run" leave
				// "_v_run" plus a new "run".
				if (replaceResult.isMerged()) {
					oldOrigin.method.name = methodPrefix + oldOrigin.method.name;
					MethodNode orgMethod = oldOrigin.method;
					MethodNode destMethod = replaceResult.getMethodNode();

					// 어노테이션 병합
					destMethod.visibleAnnotations = WeaveUtil.merge(orgMethod.visibleAnnotations,
							destMethod.visibleAnnotations);
					destMethod.invisibleAnnotations = WeaveUtil.merge(orgMethod.invisibleAnnotations,
							destMethod.invisibleAnnotations);
					// Annotations move to the woven method and are cleared on the renamed one so
					// frameworks reading them see each annotation on one method only.
					if (orgMethod.visibleAnnotations != null)
						orgMethod.visibleAnnotations.clear();
					if (orgMethod.invisibleAnnotations != null)
						orgMethod.invisibleAnnotations.clear();

					originClassNode.methodMap.put(new Method(orgMethod.name, orgMethod.desc),
							new MethodNodeWrap(oldOrigin.index, orgMethod));
					originClassNode.methodMap.put(selectKey,
							new MethodNodeWrap(originClassNode.methods.size(), destMethod));
					originClassNode.methods.add(destMethod);
				} else {
					// Without a merge no call to the original remains, so the woven body
					// overwrites the original in place at the same list index.
					MethodNode orgMethod = oldOrigin.method;
					MethodNode destMethod = replaceResult.getMethodNode();

					// 어노테이션 병합
					destMethod.visibleAnnotations = WeaveUtil.merge(orgMethod.visibleAnnotations,
							destMethod.visibleAnnotations);
					destMethod.invisibleAnnotations = WeaveUtil.merge(orgMethod.invisibleAnnotations,
							destMethod.invisibleAnnotations);

					originClassNode.methodMap.put(selectKey, new MethodNodeWrap(oldOrigin.index, destMethod));
					originClassNode.methods.set(oldOrigin.index, destMethod);
				}
			}

		}

		// Fields are added only when the target has no field of that name; an existing field keeps
		// its declaration even if the type differs.
		for (FieldNode fieldNode : weavingClassNode.fields) {

			String fieldName = fieldNode.name;

			if (!originClassNode.fieldMap.containsKey(fieldName)) {

				if (ConfWeaving.weaving_field_debug_enabled) {
					Logger.println("weaving field: " + originClassNode.name + ": " + fieldNode.desc + " "
							+ fieldNode.name + "=" + fieldNode.value);
				}

				// With v2 on, a new FieldNode from WeaveUtil.newFieldNode goes into the target;
				// otherwise the weaving class's own node object is added.
				if (ConfWeaving.weaving_field_v2_enabled) {
					FieldNode newField = WeaveUtil.newFieldNode(fieldNode);
					originClassNode.fieldMap.put(fieldName, newField);
					originClassNode.fields.add(newField);
				} else {
					originClassNode.fieldMap.put(fieldName, fieldNode);
					originClassNode.fields.add(fieldNode);

				}

			}
		}

		byte[] b = WeaveUtil.toBytes(originClassNode);

		// for debug
		if (weaving_dump_enabled) {
			String outfile = "./" + originClassNode.name.replace('/', '.') + ".class";
			FileUtil.save(outfile, b);
			System.out.println("weaving dump: " + outfile);
		}

		return b;
	}

	/**
	 * With no matching original constructor the weaving one is added as is; otherwise its body
	 * becomes a separate method that the original calls just before each return.
	 */
	private static void weavingConstructor(Method selectKey, ClassNodeX originClassNode, MethodNode weavingMethodNode,
			String methodPrefix) {

		MethodNodeWrap orgInit = originClassNode.methodMap.get(selectKey);
		if (orgInit == null) {
			originClassNode.methodMap.put(new Method(weavingMethodNode.name, weavingMethodNode.desc),
					new MethodNodeWrap(originClassNode.methods.size(), weavingMethodNode));
			originClassNode.methods.add(weavingMethodNode);
		} else {

			// The super or this call is stripped so the body can run as an ordinary instance
			// method named methodPrefix + "init".
			MethodNode weaveInit = resetConstToNormal(weavingMethodNode);
			weaveInit.name = methodPrefix + "init";
			final String className = originClassNode.name;

			MethodNode newInit = WeaveUtil.newMethodNode(orgInit.method);
			orgInit.method.accept(new MethodVisitor(IASM.API, newInit) {
				@Override
				public void visitInsn(int opcode) {
					// IRETURN ~ RETURN
					if (opcode >= Opcodes.IRETURN && opcode <= Opcodes.RETURN) {
						mv.visitVarInsn(Opcodes.ALOAD, 0);
						// Slot 0 is this, so arguments start at 1 and advance by type size; for
						// (JLjava/lang/String;)V the long loads from slot 1 and the String from
						// slot 3.
						int sidx = 1;
						// check valvadex init mothodDesc
						Type[] paramTypes = Type.getArgumentTypes(weaveInit.desc);
						for (int i = 0; i < paramTypes.length; i++) {
							Type type = paramTypes[i];
							switch (type.getSort()) {
							case Type.BOOLEAN:
							case Type.CHAR:
							case Type.BYTE:
							case Type.SHORT:
							case Type.INT:
								mv.visitVarInsn(Opcodes.ILOAD, sidx);
								break;
							case Type.FLOAT:
								mv.visitVarInsn(Opcodes.FLOAD, sidx);
								break;
							case Type.LONG:
								mv.visitVarInsn(Opcodes.LLOAD, sidx);
								break;
							case Type.DOUBLE:
								mv.visitVarInsn(Opcodes.DLOAD, sidx);
								break;
							default:
								mv.visitVarInsn(Opcodes.ALOAD, sidx);
								break;
							}
							sidx = sidx + type.getSize();
						}
						// The same descriptor is used because selectKey matched the original
						// constructor, so the original's parameters are passed on unchanged.
						mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, className, weaveInit.name, weaveInit.desc, false);

					}
					mv.visitInsn(opcode);
				}
			});

			// The rewritten constructor keeps the original index so methodMap and methods stay
			// aligned; the helper is appended at the end.
			originClassNode.methodMap.put(selectKey, new MethodNodeWrap(orgInit.index, newInit));
			originClassNode.methods.set(orgInit.index, newInit);
			originClassNode.methodMap.put(new Method(weaveInit.name, weaveInit.desc),
					new MethodNodeWrap(originClassNode.methods.size(), weaveInit));
			originClassNode.methods.add(weaveInit);
		}

	}

	/**
	 * Same chaining as weavingConstructor for static initializers, but the body is copied whole
	 * and invoked with INVOKESTATIC and no arguments.
	 */
	private static void weavingClassConstructor(Method selectKey, ClassNodeX originClassNode,
			MethodNode weavingMethodNode, String methodPrefix) {

		MethodNodeWrap orgInit = originClassNode.methodMap.get(selectKey);
		if (orgInit == null) {
			originClassNode.methodMap.put(new Method(weavingMethodNode.name, weavingMethodNode.desc),
					new MethodNodeWrap(originClassNode.methods.size(), weavingMethodNode));
			originClassNode.methods.add(weavingMethodNode);
		} else {

			MethodNode weaveInit = WeaveUtil.copy(weavingMethodNode);
			weaveInit.name = methodPrefix + "clinit";
			final String className = originClassNode.name;

			MethodNode newInit = WeaveUtil.newMethodNode(orgInit.method);
			orgInit.method.accept(new MethodVisitor(IASM.API, newInit) {
				@Override
				public void visitInsn(int opcode) {
					// IRETURN ~ RETURN
					if (opcode >= Opcodes.IRETURN && opcode <= Opcodes.RETURN) {
						mv.visitMethodInsn(Opcodes.INVOKESTATIC, className, weaveInit.name, weaveInit.desc, false);
					}
					mv.visitInsn(opcode);
				}
			});

			originClassNode.methodMap.put(selectKey, new MethodNodeWrap(orgInit.index, newInit));
			originClassNode.methods.set(orgInit.index, newInit);
			originClassNode.methodMap.put(new Method(weaveInit.name, weaveInit.desc),
					new MethodNodeWrap(originClassNode.methods.size(), weaveInit));
			originClassNode.methods.add(weaveInit);
		}

	}

	// 목적 doWeaving 전에 WeaveModel 매핑 클래스를 미리 추가한다.
	private static void loadNotWeaving(ClassLoader loader, ClassNodeX weaveClass) throws IOException {

		// model 클래스를 지정하지 않은 경우
		Map<String, byte[]> addNewEntry = weaveClass.parent.addClassEntry;
		// Returning early when the map is null or empty keeps the dedup set free of entries for
		// packages with nothing to inject.
		if (addNewEntry == null || addNewEntry.size() <= 0) {
			return;
		}

		// 같은 클래스로더와 addNewEntry 조합이 이미 처리된 경우 skip 처리
		int h1 = System.identityHashCode(loader);
		// The key pairs identity hashes of the loader and the entry map, so each class loader
		// receives a given package's classes only once.
		int h2 = System.identityHashCode(addNewEntry);
		I2 k = new I2(h1, h2);
		if (added.contains(k)) {
			return;
		}
		AddNewClass.addToClassLoader(loader, addNewEntry);
		added.put(k);
	}

	/**
	 * Inlines JSR/RET subroutines into a fresh method node via JSRInlinerAdapter, leaving the
	 * input node unchanged.
	 */
	public static MethodNode removeJSRInstructions(MethodNode m) {
		MethodNode result = WeaveUtil.newMethodNode(m);
		m.accept(new JSRInlinerAdapter(result, m.access, m.name, m.desc, m.signature,
				m.exceptions.toArray(new String[m.exceptions.size()])));
		return result;
	}

	public static boolean hasWeave() {
		return _hasWeave;
	}

	public static boolean hasInterface() {
		return interfaceTable.size() > 0;
	}

	/**
	 * Exact class matches take precedence over superclass matches, which take precedence over
	 * interface matches; a hit at one level skips the rest, and each matching weaving class feeds
	 * its output into the next.
	 */
	public static byte[] weaving(ClassLoader loader, byte[] classfileBuffer, ClassDesc classDesc) throws IOException {

		List<ClassNodeX> weaveClassNode = getForThis(classDesc.name);
		if (weaveClassNode != null) {
			for (ClassNodeX classNodeX : weaveClassNode) {
				Logger.println("Weaving", "weaving class " + classDesc.name + " by " + classNodeX.parent.name);
				classfileBuffer = weaving(loader, classNodeX, classfileBuffer);
			}
			return classfileBuffer;
		} else {
			weaveClassNode = getForSuper(classDesc.superName);
			if (weaveClassNode != null) {
				for (ClassNodeX classNodeX : weaveClassNode) {
					// A weaving class with a prefix applies only to targets whose names start with
					// that prefix; one without a prefix applies to every subclass.
					if (!classNodeX.hasPrefix //
							|| classDesc.name.startsWith(classNodeX.prefix)) {
						Logger.println("Weaving", "weaving super " + classDesc.name + " by " + classNodeX.parent.name);
						classfileBuffer = weaving(loader, classNodeX, classfileBuffer);
					}
				}
				return classfileBuffer;
			} else {
				// Interfaces are scanned only if any interface weaving is registered, avoiding a
				// lookup per interface on every load otherwise.
				if (hasInterface()) {
					for (String inf : classDesc.interfaces) {
						weaveClassNode = getForInterface(inf);
						if (weaveClassNode != null) {
							for (ClassNodeX classNodeX : weaveClassNode) {
								if (!classNodeX.hasPrefix //
										|| classDesc.name.startsWith(classNodeX.prefix)) {
									Logger.println("Weaving", "weaving interface " + classDesc.name + " by "
											+ classNodeX.parent.name);
									classfileBuffer = weaving(loader, classNodeX, classfileBuffer);
								}

							}
						}
					}
					return classfileBuffer;
				}
			}
		}
		return classfileBuffer;
	}

	/**
	 * Removes instructions from the start up to and including the first call to an <init> method,
	 * i.e. the super or this call; if none is found, every instruction is removed.
	 */
	public static MethodNode resetConstToNormal(MethodNode ctor) {
		MethodNode result = WeaveUtil.copy(ctor);
		while (result.instructions.size() > 0) {
			AbstractInsnNode insn = result.instructions.getFirst();
			result.instructions.remove(insn);
			if (insn.getType() == AbstractInsnNode.METHOD_INSN) {
				MethodInsnNode methodInsn = (MethodInsnNode) insn;
				if ("<init>".equals(methodInsn.name)) {
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Removes entries starting with "webflux" from the set in place and logs them; any error is
	 * logged and the set is still returned.
	 */
	private static StringLinkedSet removeWeavingWebfluxSet(StringLinkedSet weaving_reserved) {
		try {
			if (weaving_reserved == null || weaving_reserved.isEmpty()) {
				return weaving_reserved;
			}
			String[] weavingArray = weaving_reserved.getArray();
			boolean hasSpringBootOption = false;

			StringLinkedSet removedWebflux = new StringLinkedSet();
			for (int i = 0; i < weavingArray.length; i++) {
				// Prefixes spring-boot-2 and spring-boot-3 count as a spring-boot option,
				// suppressing the replacement hint below.
				if (weavingArray[i].startsWith("spring-boot-2") || weavingArray[i].startsWith("spring-boot-3")) {
					hasSpringBootOption = true;
				}

				if (weavingArray[i].startsWith("webflux")) {
					weaving_reserved.remove(weavingArray[i]);
					removedWebflux.put(weavingArray[i]);
				}
			}

			if (!removedWebflux.isEmpty()) {
				// The first and last characters of toString are dropped when logging, e.g. "[a,
				// b]" prints as "a, b".
				String weavingString = removedWebflux.toString();
				Logger.yellow("Weaving", "webflux option deprecated. removing "
						+ weavingString.substring(1, weavingString.length() - 1));

				if (!hasSpringBootOption) {
					Logger.yellow("Weaving",
							"Use weaving=spring-boot-2.1 or weaving=spring-boot-2.5 or weaving=spring-boot-2.7");
				}
			}

			if (!weaving_reserved.isEmpty()) {
				String weavingString = weaving_reserved.toString();
				Logger.green("Weaving", "applying weaving=" + weavingString.substring(1, weavingString.length() - 1));
			}
		} catch (Throwable t) {
			Logger.println("Weaving", t);
		}

		return weaving_reserved;
	}

	/**
	 * Runs the same webflux filtering on a configured or default weaving list and prints the
	 * result to standard output instead of the agent log.
	 */
	public static void main(String[] args) {

		Configure conf = Configure.getInstance();

		// When "weaving" is not configured, the default list includes webflux-5.1, so the removal
		// path is exercised.
		StringLinkedSet weaving_reserved = ConfWeaving.getStringWeavingSet(conf, "weaving",
				"spring-boot-2.7,spring-boot-2.2,spring-boot-3.0,webflux-5.1", ",");
		System.out.println("weaving_reserved=" + weaving_reserved);

		try {
			if (weaving_reserved == null || weaving_reserved.isEmpty()) {
				System.out.println("(Weaving) no weaving options");
			}
			String[] weavingArray = weaving_reserved.getArray();
			boolean hasSpringBootOption = false;

			StringLinkedSet removedWebflux = new StringLinkedSet();
			for (int i = 0; i < weavingArray.length; i++) {
				if (weavingArray[i].startsWith("spring-boot-2") || weavingArray[i].startsWith("spring-boot-3")) {
					hasSpringBootOption = true;
				}

				if (weavingArray[i].startsWith("webflux")) {
					weaving_reserved.remove(weavingArray[i]);
					removedWebflux.put(weavingArray[i]);
				}
			}

			if (!removedWebflux.isEmpty()) {
				String weavingString = removedWebflux.toString();
				System.out.println("(Weaving) webflux option deprecated. removing "
						+ weavingString.substring(1, weavingString.length() - 1));

				if (!hasSpringBootOption) {
					System.out.println(
							"(Weaving) Use weaving=spring-boot-2.1 or weaving=spring-boot-2.5 or weaving=spring-boot-2.7 instead");
				}
			}

			if (!weaving_reserved.isEmpty()) {
				String weavingString = weaving_reserved.toString();
				System.out.println("(Weaving) weaving=" + weavingString.substring(1, weavingString.length() - 1));
			}
		} catch (Throwable t) {
			Logger.println("Weaving", t);
		}

	}

}
