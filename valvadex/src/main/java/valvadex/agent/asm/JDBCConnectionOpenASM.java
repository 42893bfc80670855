/*
 * Wraps Driver.connect, when its first parameter is a String, and every instance getConnection of
 * a DataSource in SqlMV dbcOpen steps; a class that is both gets both.
 */
package valvadex.agent.asm;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.org.objectweb.asm.ClassVisitor;

/**
 * Driver.connect(url, info) and DataSource.getConnection open a connection: a step with its URL.
 */
public class JDBCConnectionOpenASM extends IASM {
	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		final boolean driver = classDesc.isA("java/sql/Driver");
		final boolean ds = classDesc.isA("javax/sql/DataSource");
		if (!driver && !ds)
			return cv;
		return new HookCV(cv, (access, name, desc, exceptions, mv) -> {
			// Passes slot 0, the driver, and slot 1, the URL.
			if (driver && SqlMV.is(access, name, desc, "connect", "(Ljava/lang/String;"))
				return new SqlMV(access, desc, mv, "dbcOpen", 0, 1);
			// There is no URL argument here, so null takes its slot.
			if (ds && "getConnection".equals(name) && !AsmUtil.isStatic(access))
				return new SqlMV(access, desc, mv, "dbcOpen", 0, null);
			return null;
		});
	}
}
