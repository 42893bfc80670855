/*
 * Small helpers the bytecode rewrites share: tests on access flags and method names, the dotted
 * class.method name, the shortest int push, and adding a method to a per-class HookingSet map.
 */
package valvadex.agent.asm.util;

import java.util.Map;

import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;

public class AsmUtil implements Opcodes {

	public static boolean isInterface(int access) {
		return (access & ACC_INTERFACE) != 0;
	}

	public static boolean isAbstract(int access) {
		return (access & ACC_ABSTRACT) != 0;
	}

	public static boolean isStatic(int access) {
		return (access & ACC_STATIC) != 0;
	}

	public static boolean isInitMethod(String name) {
		return "<init>".equals(name) || "<clinit>".equals(name);
	}

	/**
	 * com/example/Service and run give com.example.Service.run.
	 */
	public static String makeClassAndMethod(String className, String methodName) {
		return className.replace('/', '.') + "." + methodName;
	}

	/**
	 * Pushes an int constant with the shortest instruction.
	 */
	public static void PUSH(MethodVisitor mv, int value) {
		if (value >= -1 && value <= 5) {
			// ICONST_M1 through ICONST_5 are consecutive opcodes, so -1 maps to ICONST_M1 and 5 to
			// ICONST_5.
			mv.visitInsn(ICONST_0 + value);
		} else if (value >= Byte.MIN_VALUE && value <= Byte.MAX_VALUE) {
			mv.visitIntInsn(BIPUSH, value);
		} else if (value >= Short.MIN_VALUE && value <= Short.MAX_VALUE) {
			mv.visitIntInsn(SIPUSH, value);
		} else {
			// Values beyond the short range, e.g. 70000, go to the constant pool.
			mv.visitLdcInsn(value);
		}
	}

	/**
	 * Adds a method, by name or name plus descriptor, to the set of the class.
	 */
	public static void add(Map<String, HookingSet> set, String className, String method) {
		HookingSet h = set.get(className);
		if (h == null) {
			h = new HookingSet(className);
			set.put(className, h);
		}
		// -1 marks no argument index, as getArg reports it.
		h.add(method, -1);
	}
}
