package valvadex.agent.asm;

import valvadex.agent.ClassDesc;
import valvadex.org.objectweb.asm.ClassVisitor;

/**
 * In the classes that implement java.sql.ResultSet, next() counts the rows fetched.
 */
public class JDBCResultSetASM extends IASM {
	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		if (!classDesc.isA("java/sql/ResultSet"))
			return cv;
		// Only the no-argument boolean next() qualifies, so next-like overloads with arguments
		// keep their code.
		return new HookCV(cv, (access, name, desc, exceptions, mv) -> "next".equals(name)
				&& "()Z".equals(desc) ? SqlMV.next(mv) : null);
	}
}
