package valvadex.agent.asm;

import valvadex.agent.ClassDesc;
import valvadex.agent.trace.TraceHttpValve;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Type;

/**
 * javax HttpServlet.service and the doFilter of javax filters, through the javax entry of
 * TraceHttpValve.
 */
public class HttpServiceASM extends IASM {

	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		// Servlet and filter both go to startJavaxValve: one entry serves both.
		return HttpJakartaASM.servlet(cv, className, classDesc, "javax", Type.getInternalName(TraceHttpValve.class),
				"startJavaxValve", "startJavaxValve");
	}
}
