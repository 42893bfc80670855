package valvadex.agent.asm;

import valvadex.agent.ClassDesc;
import valvadex.org.objectweb.asm.ClassVisitor;

/**
 * The statements a Connection makes keep their connection and the SQL they are prepared with
 * (prepareStatement, prepareCall; createStatement has none).
 */
public class JDBCConnectionNativeASM extends IASM {
	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		if (!classDesc.isA("java/sql/Connection"))
			return cv;
		return new HookCV(cv, (access, name, desc, exceptions, mv) -> {
			// "prepare" matches prepareStatement and prepareCall. Their first argument, local 1,
			// is the SQL text stored with the returned statement.
			if (SqlMV.is(access, name, desc, "prepare", "(Ljava/lang/String;") && desc.contains(")Ljava/sql/"))
				return SqlMV.prepare(mv, 1);
			// The return-type test limits both rewrites to methods that hand back a java.sql
			// object.
			if (SqlMV.is(access, name, desc, "createStatement", "(") && desc.contains(")Ljava/sql/"))
				return SqlMV.prepare(mv, null);
			return null;
		});
	}
}
