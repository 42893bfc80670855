package valvadex.agent.asm;

import java.util.List;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;

/**
 * The methods of hook_method_patterns become method steps (or start a transaction, with
 * hook_methods_auto_tx_enabled). The hooks that extend it rewrite the methods of their own patterns.
 */
public class MethodASM extends IASM {
	private final List<HookingSet> target;

	public MethodASM() {
		// Only this constructor looks at hook_methods_enabled. Subclasses pass their own patterns
		// unchecked.
		this(ConfHook.hook_methods_enabled ? ConfHook.hook_method_patterns : "");
	}

	/**
	 * The patterns are parsed once, here, so later configuration changes do not reach an existing
	 * hook.
	 */
	protected MethodASM(String patterns) {
		this.target = HookingSet.getHookingMethodSet(patterns);
	}

	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		return HookCV.forPattern(cv, target, className, (access, name, desc, arg, mv) -> rewrite(access, desc, mv,
				AsmUtil.makeClassAndMethod(className, name)));
	}

	/**
	 * The rewrite of one method the patterns name, given as class.method.
	 */
	protected MethodVisitor rewrite(int access, String desc, MethodVisitor mv, String name) {
		return TraceMV.method(access, desc, mv, name);
	}
}
