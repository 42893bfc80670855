package valvadex.agent.asm;

import valvadex.agent.ClassDesc;
import valvadex.agent.trace.TraceJakarta;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Type;

/**
 * jakarta HttpServlet.service and the doFilter of jakarta filters start and end the HTTP
 * transaction; under a traced valve they find it running and start none.
 */
public class HttpJakartaASM extends IASM {

	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		return servlet(cv, className, classDesc, "jakarta", Type.getInternalName(TraceJakarta.class), "startHttpService",
				"startHttpFilter");
	}

	/**
	 * The servlet and filter rewrite for the servlet API under the package pkg.
	 */
	static ClassVisitor servlet(ClassVisitor cv, String className, ClassDesc classDesc, String pkg, String owner,
			String service, String filter) {
		// Only HttpServlet itself: its service(ServletRequest, ServletResponse) is where each
		// request enters.
		final boolean isServlet = (pkg + "/servlet/http/HttpServlet").equals(className);
		final boolean isFilter = classDesc.hasInterface(pkg + "/servlet/Filter");
		if (isServlet == false && isFilter == false) {
			return cv;
		}
		// For "jakarta": Ljakarta/servlet/ServletRequest;Ljakarta/servlet/ServletResponse;
		final String req = "L" + pkg + "/servlet/ServletRequest;L" + pkg + "/servlet/ServletResponse;";
		return new HookCV(cv, (access, name, desc, exceptions, mv) -> {
			if (isServlet && "service".equals(name) && desc.equals("(" + req + ")V")) {
				return TraceMV.http(access, desc, mv, owner, service);
			}
			// doFilter must take the chain as third argument; overloads with other types are left
			// alone.
			if (isFilter && "doFilter".equals(name) && desc.equals("(" + req + "L" + pkg + "/servlet/FilterChain;)V")) {
				return TraceMV.http(access, desc, mv, owner, filter);
			}
			return null;
		});
	}
}
