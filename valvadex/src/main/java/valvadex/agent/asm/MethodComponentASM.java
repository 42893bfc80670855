/*
 * Adds component tracing to classes listed in the ConfHook.hook_component setting. When method
 * hooking is enabled and the lookup map has an entry for the class, transform wraps the class
 * visitor in MethodComponentCV; otherwise it returns the visitor unchanged.
 */
package valvadex.agent.asm;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.util.HookComponentMap;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Opcodes;

public class MethodComponentASM extends IASM implements Opcodes {
	private final HookComponentMap hookComp = HookingSet.getHookComponent(ConfHook.hook_component);
	
	@Override
	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		if (!ConfHook.hook_methods_enabled)
			return cv;
		HookComponentMap.MethodComponentMap mset = hookComp.getMethodMap(className);
		if (mset != null)
			cv = new MethodComponentCV(cv, mset, className);
		return cv;
	}

	@Override
	public void reserved(ReservedSet classSet) {
	}
}
