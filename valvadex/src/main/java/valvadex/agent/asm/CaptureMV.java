package valvadex.agent.asm;

import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.commons.GeneratorAdapter;
import valvadex.org.objectweb.asm.commons.Method;

/**
 * The shared capture rewrite: hands one value of the method, boxed, to owner.method(Object): an
 * argument, this or all arguments as an Object[] at the entry, or the return value before each
 * return; in a constructor this goes at its end, once built. With a label, owner.method(Object,
 * String) gets it too.
 */
public class CaptureMV extends GeneratorAdapter implements Opcodes {
	/**
	 * Negative so they never clash with an argument index, which starts at 0.
	 */
	public static final int RETURN_VALUE = -1, THIS = -2, ARGS = -3;
	private final int which;
	private final String label;
	private final Type owner;
	private final Method target;

	public CaptureMV(int access, String name, String desc, MethodVisitor mv, int which, String owner, String method) {
		this(access, name, desc, mv, which, owner, method, null);
	}

	public CaptureMV(int access, String name, String desc, MethodVisitor mv, int which, String owner, String method,
			String label) {
		super(IASM.API, mv, access, name, desc);
		this.which = which;
		this.label = label;
		this.owner = Type.getObjectType(owner);
		this.target = new Method(method,
				label == null ? "(Ljava/lang/Object;)V" : "(Ljava/lang/Object;Ljava/lang/String;)V");
	}

	private void call() {
		if (label != null) {
			// The label goes above the value, matching the (Object, String) order.
			push(label);
		}
		invokeStatic(owner, target);
	}

	@Override
	public void visitCode() {
		super.visitCode();
		// An index past the last argument captures nothing rather than failing.
		if (which >= 0 && which < getArgumentTypes().length) {
			loadArg(which);
			box(getArgumentTypes()[which]);
			call();
		} else if (which == THIS && (getAccess() & ACC_STATIC) == 0 && !"<init>".equals(getName())) {
			loadThis();
			call();
		} else if (which == ARGS) {
			// All arguments boxed into one Object[]; with none, an empty array.
			loadArgArray();
			call();
		}
	}

	@Override
	public void visitInsn(int opcode) {
		// IRETURN up to ARETURN are the value returns; void RETURN and ATHROW are left out, so a
		// throw sends nothing.
		if (which == RETURN_VALUE && opcode >= IRETURN && opcode < RETURN) {
			// long and double fill two stack slots and need dup2. The copy is boxed and used; the
			// original stays for the return.
			if (getReturnType().getSize() == 2) {
				dup2();
			} else {
				dup();
			}
			box(getReturnType());
			call();
		} else if (which == THIS && opcode == RETURN && "<init>".equals(getName())) {
			loadThis();
			call();
		}
		// The original instruction always follows the injected call.
		super.visitInsn(opcode);
	}
}
