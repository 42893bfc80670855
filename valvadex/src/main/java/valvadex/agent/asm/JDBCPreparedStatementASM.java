package valvadex.agent.asm;

import valvadex.agent.ClassDesc;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Type;

/**
 * In the classes that implement java.sql.PreparedStatement (java.sql.CallableStatement too, whose
 * parameters may also go by name), execute*() is an SQL step with the prepared text, the parameter
 * setters are noted and close ends the leak watch.
 */
public class JDBCPreparedStatementASM extends IASM {
	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		if (!classDesc.isA("java/sql/PreparedStatement"))
			return cv;
		return new HookCV(cv, (access, name, desc, exceptions, mv) -> {
			// The "()" prefix takes every no-argument execute variant: execute(), executeQuery(),
			// executeUpdate(), executeBatch() and so on. Each gets start(this, null), since the
			// SQL text was stored at prepare time.
			if (SqlMV.is(access, name, desc, "execute", "()"))
				return new SqlMV(access, desc, mv, "start", 0, null);
			// set*(index, value...) and, on callable statements, set*(name, value...)
			if ((SqlMV.is(access, name, desc, "set", "(I") || SqlMV.is(access, name, desc, "set", "(Ljava/lang/String;"))
					&& desc.endsWith(")V") && Type.getArgumentTypes(desc).length > 1)
				return SqlMV.param(access, name, desc, mv);
			// Any method that is neither an execute nor a setter falls through here; only close()V
			// is rewritten.
			return SqlMV.close(access, name, desc, mv);
		});
	}
}
