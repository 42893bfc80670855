/*
 * Stateless helpers over ASM trees, used when merging a weaving class into its target. Methods and
 * fields are copied by building an empty node from the source's header and replaying the source
 * into it, optionally through a renamer. A finished class tree is written back to bytes, with
 * frames recomputed where its version needs them.
 */
package valvadex.agent.asm.weaving;

import java.util.ArrayList;
import java.util.List;

import valvadex.agent.asm.IASM;
import valvadex.agent.asm.ValvaDexClassWriter;
import valvadex.org.objectweb.asm.ClassWriter;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.commons.MethodRemapper;
import valvadex.org.objectweb.asm.commons.SimpleRemapper;
import valvadex.org.objectweb.asm.tree.AbstractInsnNode;
import valvadex.org.objectweb.asm.tree.AnnotationNode;
import valvadex.org.objectweb.asm.tree.FieldNode;
import valvadex.org.objectweb.asm.tree.MethodNode;

public class WeaveUtil {

	/**
	 * Copies only the header; the body stays empty until a source is replayed into it.
	 */
	public static MethodNode newMethodNode(MethodNode m) {
		return new MethodNode(IASM.API, m.access, m.name, m.desc, m.signature,
				m.exceptions == null ? null : m.exceptions.toArray(new String[0]));
	}

	public static MethodNode copy(MethodNode m) {
		MethodNode out = newMethodNode(m);
		m.accept(out);
		return out;
	}

	/**
	 * A copy of the weaving method in which every reference to the weaving class names the target
	 * class instead.
	 */
	public static MethodNode replace(MethodNode m, String weavingClass, String targetClass) {
		if (weavingClass.equals(targetClass)) {
			return copy(m);
		}
		SimpleRemapper remapper = new SimpleRemapper(weavingClass, targetClass);
		MethodNode out = newMethodNode(m);
		// MethodRemapper rewrites the body only, so the descriptor is mapped here: with weaving
		// class a/W and target t/T, (La/W;)V becomes (Lt/T;)V.
		out.desc = remapper.mapMethodDesc(m.desc);
		m.accept(new MethodRemapper(out, remapper));
		return out;
	}

	/**
	 * True for a constructor that only calls the super constructor with no arguments.
	 */
	public static boolean isEmptyConst(MethodNode m) {
		int[] expected = { Opcodes.ALOAD, Opcodes.INVOKESPECIAL, Opcodes.RETURN };
		int i = 0;
		for (AbstractInsnNode insn = m.instructions.getFirst(); insn != null; insn = insn.getNext()) {
			// Labels, line numbers and frames have negative opcodes and are passed over.
			if (insn.getOpcode() < 0) {
				continue;
			}
			if (i >= expected.length || insn.getOpcode() != expected[i++]) {
				return false;
			}
		}
		// ALOAD 0, INVOKESPECIAL, RETURN with descriptor ()V gives true; any extra instruction, or
		// any argument, gives false.
		return i == expected.length && "()V".equals(m.desc);
	}

	public static List<AnnotationNode> merge(List<AnnotationNode> a, List<AnnotationNode> b) {
		// When a is null or empty, b itself is returned, null included; otherwise a new list holds
		// a's entries, then b's.
		if (a == null || a.isEmpty()) {
			return b;
		}
		List<AnnotationNode> out = new ArrayList<AnnotationNode>(a);
		if (b != null) {
			out.addAll(b);
		}
		return out;
	}

	public static FieldNode newFieldNode(FieldNode f) {
		return new FieldNode(IASM.API, f.access, f.name, f.desc, f.signature, f.value);
	}

	public static byte[] toBytes(ClassNodeX node) {
		ClassWriter cw = new ValvaDexClassWriter(
				(node.version & 0xffff) <= Opcodes.V1_6 ? ClassWriter.COMPUTE_MAXS : ClassWriter.COMPUTE_FRAMES);
		node.accept(cw);
		return cw.toByteArray();
	}
}
