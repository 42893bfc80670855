/*
 * Tests weaving on an in-memory class T. t builds T in one of two forms: a plain target whose m
 * returns 1, or an annotated weaving class whose m calls the original through OriginMethodCall,
 * adds 1, and also declares a field. weaving parses and registers the weaving bytes in a
 * WeavePackage and returns the registered node. WeaveMain.doWeavingReal merges that node into the
 * target bytes. call defines the result in a fresh loader and invokes m.
 */
package valvadex.agent.asm.weaving;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import valvadex.agent.conf.ConfWeaving;
import valvadex.org.objectweb.asm.ClassReader;
import valvadex.org.objectweb.asm.ClassWriter;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.tree.ClassNode;

public class WeaveRulesTest implements Opcodes {
	static final String T = "valvadex/agent/asm/weaving/T";

	/**
	 * Class T with int m() returning 1, or, as a weaving class, returning the original plus 1 and
	 * adding a field.
	 */
	static byte[] t(int version, boolean weaving, int access) {
		// COMPUTE_FRAMES and COMPUTE_MAXS mean nothing is written by hand; the visitMaxs(0, 0)
		// values below are replaced.
		ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS | ClassWriter.COMPUTE_FRAMES);
		cw.visit(version, ACC_PUBLIC, T, null, "java/lang/Object", null);
		MethodVisitor mv = cw.visitMethod(ACC_PUBLIC | access, "m", "()I", null, null);
		if (weaving) {
			// This class-level annotation marks T as a weaving class. The false flag makes it
			// invisible at run time.
			cw.visitAnnotation(WeavePackage.WEAVING, false);
			cw.visitField(ACC_PUBLIC, "extra", "I", null, null);
			// This call stands in for the original body. Its Object result is cast to Integer and
			// unboxed, so the woven m returns the original 1 plus 1, which is 2.
			mv.visitMethodInsn(INVOKESTATIC, OriginMethodCall.ORIGIN, "call", "()Ljava/lang/Object;", false);
			mv.visitTypeInsn(CHECKCAST, "java/lang/Integer");
			mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Integer", "intValue", "()I", false);
			mv.visitInsn(ICONST_1);
			mv.visitInsn(IADD);
		} else {
			mv.visitInsn(ICONST_1);
			// Only the plain target gets a constructor, because call instantiates the woven
			// result.
			MethodVisitor init = cw.visitMethod(ACC_PUBLIC, "<init>", "()V", null, null);
			init.visitVarInsn(ALOAD, 0);
			init.visitMethodInsn(INVOKESPECIAL, "java/lang/Object", "<init>", "()V", false);
			init.visitInsn(RETURN);
			init.visitMaxs(0, 0);
		}
		mv.visitInsn(IRETURN);
		mv.visitMaxs(0, 0);
		cw.visitEnd();
		return cw.toByteArray();
	}

	static ClassNodeX weaving(byte[] b) {
		WeavePackage p = new WeavePackage();
		p.name = "test";
		p.MethodPrefix = "$test$";
		// The bytes are stored under the internal name T, which is also the key that table.get
		// reads.
		p.rawEntry.put(T, b);
		assertTrue(p.parseBytes());
		StringKeyClassNodeListMap table = new StringKeyClassNodeListMap();
		// Only the first table is read back here, keyed by class name.
		p.regist(table, new StringKeyClassNodeListMap(), new StringKeyClassNodeListMap());
		return table.get(T).get(0);
	}

	static Object call(byte[] b) throws Exception {
		// A new loader for each call, so the same name T can be defined again in every test.
		Class<?> c = new ClassLoader(WeaveRulesTest.class.getClassLoader()) {
			Class<?> define() {
				return defineClass(T.replace('/', '.'), b, 0, b.length);
			}
		}.define();
		return c.getMethod("m").invoke(c.getDeclaredConstructor().newInstance());
	}

	@Test
	public void mergedMethodCallsTheOriginalAndFieldsAreAddedOnce() throws Exception {
		byte[] once = WeaveMain.doWeavingReal(weaving(t(V1_8, true, 0)), t(V1_8, false, 0));
		assertEquals(2, call(once));
		ClassNode twice = new ClassNode();
		// Weaving the already-woven bytes a second time still leaves only the one field, extra.
		new ClassReader(WeaveMain.doWeavingReal(weaving(t(V1_8, true, 0)), once)).accept(twice, 0);
		assertEquals(1, twice.fields.size());
	}

	@Test
	public void newerWeavingClassOrStaticMismatchLeavesTheClassAsItWas() throws Exception {
		byte[] target = t(V1_8, false, 0);
		// A weaving class compiled for 17 against a target compiled for 8 is refused, and the very
		// same array comes back.
		assertSame(target, WeaveMain.doWeavingReal(weaving(t(V17, true, 0)), target));
		// The flag is static, so it is reset in finally for the other tests.
		ConfWeaving.weaving_ignore_compile_version_enabled = true;
		try {
			assertEquals(2, call(WeaveMain.doWeavingReal(weaving(t(V17, true, 0)), target)));
		} finally {
			ConfWeaving.weaving_ignore_compile_version_enabled = false;
		}
		// A static m in the weaving class against an instance m in the target is also refused.
		assertSame(target, WeaveMain.doWeavingReal(weaving(t(V1_8, true, ACC_STATIC)), target));
	}
}
