package valvadex.agent.asm;

import valvadex.agent.ClassDesc;
import valvadex.agent.trace.TraceHttpValve;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Type;

/**
 * Tomcat's engine valve starts and ends the HTTP transaction of every request; the servlet API of
 * the valve shows in the exception its invoke declares.
 */
public class HttpValveASM extends IASM {
	static final String VALVE = "org/apache/catalina/core/StandardEngineValve";
	static final String INVOKE = "(Lorg/apache/catalina/connector/Request;Lorg/apache/catalina/connector/Response;)V";

	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		if (VALVE.equals(className) == false) {
			return cv;
		}
		return new HookCV(cv, (access, name, desc, exceptions, mv) -> {
			// Only invoke(Request, Response); other methods pass unchanged.
			if ("invoke".equals(name) == false || INVOKE.equals(desc) == false) {
				return null;
			}
			// The declared exceptions name the servlet package, as in
			// jakarta/servlet/ServletException; none or javax picks the javax entry.
			boolean jakarta = exceptions != null && String.join(",", exceptions).contains("jakarta/servlet/");
			return TraceMV.http(access, desc, mv, Type.getInternalName(TraceHttpValve.class),
					jakarta ? "startJakartaValve" : "startJavaxValve");
		});
	}
}
