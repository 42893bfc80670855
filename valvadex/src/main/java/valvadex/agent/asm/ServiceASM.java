/*
 * Makes each method matched by the service patterns a transaction: HookCV.forPattern picks the
 * methods, and TraceMV.service wraps each with TxTrace.startTx under its class.method name and
 * endTx at every return or throw.
 */
package valvadex.agent.asm;

import java.util.List;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.ClassVisitor;

/**
 * The methods of hook_service_patterns start and end a transaction named class.method.
 */
public class ServiceASM extends IASM {
	private final List<HookingSet> target;

	public ServiceASM() {
		this(ConfHook.hook_service_patterns);
	}

	protected ServiceASM(String patterns) {
		this.target = HookingSet.getHookingMethodSet(patterns);
	}

	/**
	 * Uses sets already parsed instead of pattern text.
	 */
	protected ServiceASM(List<HookingSet> target) {
		this.target = target;
	}

	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		return HookCV.forPattern(cv, target, className, (access, name, desc, arg, mv) -> TraceMV.service(access, desc,
				mv, AsmUtil.makeClassAndMethod(className, name)));
	}
}
