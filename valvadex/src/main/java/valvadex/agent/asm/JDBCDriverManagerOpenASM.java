/*
 * Wraps the static DriverManager.getConnection overloads whose first parameter is a String in
 * SqlMV dbcOpen steps.
 */
package valvadex.agent.asm;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.org.objectweb.asm.ClassVisitor;

/**
 * DriverManager.getConnection(url, ...) opens a connection (hook_drivermanager_enabled).
 */
public class JDBCDriverManagerOpenASM extends IASM {
	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		if (!"java/sql/DriverManager".equals(className))
			return cv;
		// The method is static, so there is no this: null fills the object slot and slot 0 is the
		// URL.
		return new HookCV(cv, (access, name, desc, exceptions, mv) -> "getConnection".equals(name)
				&& desc.startsWith("(Ljava/lang/String;") && AsmUtil.isStatic(access)
						? new SqlMV(access, desc, mv, "dbcOpen", null, 0) : null);
	}
}
