package valvadex.agent.asm;

import java.util.List;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.ClassVisitor;

/**
 * Each exception of the classes of hook_exception_classes, once built, is recorded on the
 * transaction. The hooks that extend it hand new objects of their own classes to owner.method.
 */
public class ExceptionCreateASM extends IASM {
	private final List<HookingSet> target;
	private final String owner, method;

	public ExceptionCreateASM() {
		this(ConfHook.hook_exception_classes, TraceMV.TX_HOOK, "exception");
	}

	/**
	 * For example "a.B, c.D" becomes "a.B.*, c.D.*"; separators stay as they are.
	 */
	protected ExceptionCreateASM(String classes, String owner, String method) {
		// each class name becomes a pattern for all its methods, so HookingSet matches the class
		this.target = HookingSet.getHookingMethodSet(classes.replaceAll("[^,\\s]+", "$0.*"));
		this.owner = owner;
		this.method = method;
	}

	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		// Only constructors are rewritten; CaptureMV.THIS sends the built object at each
		// constructor return.
		return HookingSet.find(target, className) == null ? cv : new HookCV(cv, (access, name, desc, exceptions,
				mv) -> new CaptureMV(access, name, desc, mv, CaptureMV.THIS, owner, method), true);
	}
}
