package valvadex.agent.asm;

import valvadex.agent.ClassDesc;
import valvadex.org.objectweb.asm.ClassVisitor;

/**
 * In the classes that implement java.sql.Statement, execute*(sql, ...) is an SQL step and close
 * ends the statement's leak watch.
 */
public class JDBCStatementASM extends IASM {
	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		if (!classDesc.isA("java/sql/Statement"))
			return cv;
		// execute*(String, ...) passes this and the SQL text, local 1. PreparedStatement
		// implementations also match here, because they are Statements too.
		return new HookCV(cv, (access, name, desc, exceptions, mv) -> SqlMV.is(access, name, desc, "execute",
				"(Ljava/lang/String;") ? new SqlMV(access, desc, mv, "start", 0, 1) : SqlMV.close(access, name, desc, mv));
	}
}
