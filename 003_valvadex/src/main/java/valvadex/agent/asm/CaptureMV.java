package valvadex.agent.asm;

import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.commons.GeneratorAdapter;
import valvadex.org.objectweb.asm.commons.Method;

/**
 * The shared capture rewrite: hands one value of the method, boxed, to owner.method(Object): an
 * argument or this at the entry, or the return value before each return.
 */
public class CaptureMV extends GeneratorAdapter implements Opcodes {
	public static final int RETURN_VALUE = -1, THIS = -2;
	private final int which;
	private final Type owner;
	private final Method target;

	public CaptureMV(int access, String name, String desc, MethodVisitor mv, int which, String owner, String method) {
		super(IASM.API, mv, access, name, desc);
		this.which = which;
		this.owner = Type.getObjectType(owner);
		this.target = new Method(method, "(Ljava/lang/Object;)V");
	}

	@Override
	public void visitCode() {
		super.visitCode();
		if (which >= 0 && which < getArgumentTypes().length) {
			loadArg(which);
			box(getArgumentTypes()[which]);
			invokeStatic(owner, target);
		} else if (which == THIS && (getAccess() & ACC_STATIC) == 0) {
			loadThis();
			invokeStatic(owner, target);
		}
	}

	@Override
	public void visitInsn(int opcode) {
		if (which == RETURN_VALUE && opcode >= IRETURN && opcode < RETURN) {
			if (getReturnType().getSize() == 2) {
				dup2();
			} else {
				dup();
			}
			box(getReturnType());
			invokeStatic(owner, target);
		}
		super.visitInsn(opcode);
	}
}
