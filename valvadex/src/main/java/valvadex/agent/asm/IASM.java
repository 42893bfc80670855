package valvadex.agent.asm;

import valvadex.agent.ClassDesc;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Opcodes;

/**
 * One class-rewriting hook. transform returns the visitor it was given when the class is not its
 * business.
 */
public abstract class IASM {
	/**
	 * Every visitor here is built with this API level, so the hooks all accept the same class-file
	 * features.
	 */
	public static final int API = Opcodes.ASM9;

	/**
	 * Must return cv itself when the class is not rewritten. A wrapper that changes nothing still
	 * costs a pass.
	 */
	public abstract ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc);

	/**
	 * Names the classes this hook rewrites, so those already loaded can be rewritten too.
	 */
	public void reserved(ReservedSet classSet) {
	}
}
