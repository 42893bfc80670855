package valvadex.agent.asm;

import java.util.List;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.util.HookingSet;
import valvadex.org.objectweb.asm.ClassVisitor;

/**
 * A hook that hands one value of the methods its patterns name to owner.method(Object): the
 * argument the pattern's #N gives, or else the value of noArg (CaptureMV.RETURN_VALUE, THIS, ARGS or
 * an argument index). When named, the method's class.method goes along: owner.method(Object, String).
 */
public class CaptureASM extends IASM {
	private final List<HookingSet> target;
	private final int noArg;
	private final String owner, method;
	private final boolean named;

	public CaptureASM(String patterns, int noArg, String owner, String method) {
		this(patterns, noArg, owner, method, false);
	}

	/**
	 * With named, the owner must have the (Object, String) overload as well.
	 */
	public CaptureASM(String patterns, int noArg, String owner, String method, boolean named) {
		// Patterns are parsed once, when the hook is built.
		this.target = HookingSet.getHookingMethodSet(patterns);
		this.noArg = noArg;
		this.owner = owner;
		this.method = method;
		this.named = named;
	}

	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		// A #N in the pattern wins over noArg; arg is -1 without one, so noArg applies.
		return HookCV.forPattern(cv, target, className, (access, name, desc, arg, mv) -> new CaptureMV(access, name,
				desc, mv, arg >= 0 ? arg : noArg, owner, method,
				named ? AsmUtil.makeClassAndMethod(className, name) : null));
	}
}
