package valvadex.agent.asm;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.util.HookComponentMap;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.ClassVisitor;

/**
 * The pool getConnection methods of hook_connection_pool_patterns (class.method=key) open a
 * connection and hand their pool to ConPool under the key.
 */
public class ConnectionPoolASM extends IASM {
	private final HookComponentMap target = HookingSet.getHookComponent(ConfHook.hook_connection_pool_patterns);

	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		final HookComponentMap.MethodComponentMap m = target.getMethodMap(className);
		// No pattern names this class, so it is left unchanged.
		if (m == null)
			return cv;
		return new HookCV(cv, (access, name, desc, exceptions, mv) -> {
			// Methods with no key for their name and descriptor are left alone.
			String key = m.getComponent(name, desc);
			// A static method has no this, so no pool is passed; otherwise local 0, the pool
			// object.
			return key == null ? null : new SqlMV(access, desc, mv, "pool", AsmUtil.isStatic(access) ? null : 0, key);
		});
	}
}
