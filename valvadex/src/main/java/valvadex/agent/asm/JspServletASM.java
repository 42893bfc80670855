package valvadex.agent.asm;

import valvadex.agent.ClassDesc;
import valvadex.org.objectweb.asm.ClassVisitor;

/**
 * A JSP page's _jspService (Jasper's pages extend HttpJspBase) becomes a method step named after
 * the page's class.
 */
public class JspServletASM extends IASM {

	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		// Only the direct superclass is compared. A page extending another base is not rewritten
		// even if HttpJspBase is further up.
		if ("org/apache/jasper/runtime/HttpJspBase".equals(classDesc.superName) == false) {
			return cv;
		}
		// The step name is the class name with dots, e.g. org/apache/jsp/index_jsp becomes
		// org.apache.jsp.index_jsp.
		return new HookCV(cv, (access, name, desc, exceptions, mv) -> "_jspService".equals(name)
				? TraceMV.method(access, desc, mv, className.replace('/', '.')) : null);
	}
}
