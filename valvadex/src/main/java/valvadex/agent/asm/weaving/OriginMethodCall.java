/*
 * Works in place on the given node: for each placeholder call found, replace builds a list that
 * reloads the receiver and arguments from their local slots, invokes the prefixed copy in
 * className and leaves an Object result, then swaps that list in for the call. isMerged reports
 * whether any placeholder was found, and getMethodNode returns the same node, now changed.
 */
package valvadex.agent.asm.weaving;

import valvadex.agent.api.weaving.OriginMethod;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.tree.AbstractInsnNode;
import valvadex.org.objectweb.asm.tree.InsnList;
import valvadex.org.objectweb.asm.tree.InsnNode;
import valvadex.org.objectweb.asm.tree.MethodInsnNode;
import valvadex.org.objectweb.asm.tree.MethodNode;
import valvadex.org.objectweb.asm.tree.VarInsnNode;

/**
 * Turns each OriginMethod placeholder of a weaving method into a call of the original body, which
 * the weaver keeps under the prefixed name, with the method's own arguments.
 */
public class OriginMethodCall implements Opcodes {
	/**
	 * Any call whose owner is this internal name counts as a placeholder, whatever the method
	 * name.
	 */
	static final String ORIGIN = Type.getInternalName(OriginMethod.class);

	private final String className;
	private final MethodNode method;
	private boolean merged;

	public OriginMethodCall(String className, MethodNode method) {
		this.className = className;
		this.method = method;
	}

	public static MethodInsnNode findOriginMethodCall(InsnList list) {
		for (AbstractInsnNode insn = list.getFirst(); insn != null; insn = insn.getNext()) {
			if (insn instanceof MethodInsnNode && ORIGIN.equals(((MethodInsnNode) insn).owner)) {
				return (MethodInsnNode) insn;
			}
		}
		return null;
	}

	public OriginMethodCall replace(String prefix) {
		boolean isStatic = (method.access & ACC_STATIC) != 0;
		// Each pass rescans from the first instruction; the loop ends because the inserted call's
		// owner is className, so it is never matched again.
		for (MethodInsnNode call; (call = findOriginMethodCall(method.instructions)) != null;) {
			InsnList insns = new InsnList();
			// Slot 0 holds this for an instance method, and long and double take two slots, so an
			// instance (IJLjava/lang/String;)V loads ALOAD 0, ILOAD 1, LLOAD 2, ALOAD 4.
			int slot = 0;
			if (isStatic == false) {
				insns.add(new VarInsnNode(ALOAD, slot++));
			}
			for (Type t : Type.getArgumentTypes(method.desc)) {
				insns.add(new VarInsnNode(t.getOpcode(ILOAD), slot));
				slot += t.getSize();
			}
			// INVOKESPECIAL calls exactly the prefixed method of className, with no virtual
			// dispatch to an override.
			insns.add(new MethodInsnNode(isStatic ? INVOKESTATIC : INVOKESPECIAL, className, prefix + method.name,
					method.desc, false));
			Type ret = Type.getReturnType(method.desc);
			if (ret.getSort() == Type.VOID) {
				// The placeholder yields an Object, so a void body pushes null in its place;
				// object and array results are left as they are.
				insns.add(new InsnNode(ACONST_NULL));
			} else if (ret.getSort() != Type.OBJECT && ret.getSort() != Type.ARRAY) {
				// the placeholder returns Object, so a primitive result is boxed
				String box = box(ret);
				insns.add(new MethodInsnNode(INVOKESTATIC, box, "valueOf", "(" + ret.getDescriptor() + ")L" + box + ";",
						false));
			}
			// Inserting after the call and then removing it puts the new code where the
			// placeholder stood.
			method.instructions.insert(call, insns);
			method.instructions.remove(call);
			merged = true;
		}
		return this;
	}

	private static String box(Type t) {
		switch (t.getSort()) {
		case Type.BOOLEAN:
			return "java/lang/Boolean";
		case Type.CHAR:
			return "java/lang/Character";
		case Type.BYTE:
			return "java/lang/Byte";
		case Type.SHORT:
			return "java/lang/Short";
		case Type.INT:
			return "java/lang/Integer";
		case Type.FLOAT:
			return "java/lang/Float";
		case Type.LONG:
			return "java/lang/Long";
		default:
			// Only primitive sorts reach box, so the default stands for double.
			return "java/lang/Double";
		}
	}

	public boolean isMerged() {
		return merged;
	}

	public MethodNode getMethodNode() {
		return method;
	}
}
