/*
 * Hands every method of each class that classDesc.isA finds to be a java.sql.Connection to
 * SqlMV.close; a null result leaves that method as it was.
 */
package valvadex.agent.asm;

import valvadex.agent.ClassDesc;
import valvadex.org.objectweb.asm.ClassVisitor;

/**
 * Connection.close ends the connection's leak watch.
 */
public class JDBCConnectionCloseASM extends IASM {
	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		if (!classDesc.isA("java/sql/Connection"))
			return cv;
		return new HookCV(cv, (access, name, desc, exceptions, mv) -> SqlMV.close(access, name, desc, mv));
	}
}
