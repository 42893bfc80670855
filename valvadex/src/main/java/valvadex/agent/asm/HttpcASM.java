/*
 * Wraps one HTTP client method per matching class in a TraceMV that calls TraceHttpc.start on
 * entry and TraceHttpc.end on exit. transform picks the case and fixes an adapter class name, the
 * method name and descriptor, and the local slots that hold the host and the request. The rewriter
 * hooks only the method whose name and descriptor both match.
 */
package valvadex.agent.asm;

import valvadex.agent.ClassDesc;
import valvadex.agent.trace.TraceHttpc;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Type;

/**
 * An outgoing call is one step: Apache HttpClient 5's classic doExecute, Spring's client request
 * execute and HttpURLConnection.getInputStream start it and end it with the response.
 */
public class HttpcASM extends IASM {
	static final String TRACE = Type.getInternalName(TraceHttpc.class);

	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		final String adapter, method, desc;
		final int host, req;
		// superName is the direct superclass, so only classes that extend CloseableHttpClient
		// itself match.
		if ("org/apache/hc/client5/http/impl/classic/CloseableHttpClient".equals(classDesc.superName)) {
			adapter = "valvadex.xtra.httpc.HttpClient50";
			method = "doExecute";
			desc = "(Lorg/apache/hc/core5/http/HttpHost;Lorg/apache/hc/core5/http/ClassicHttpRequest;Lorg/apache/hc/core5/http/protocol/HttpContext;)Lorg/apache/hc/client5/http/impl/classic/CloseableHttpResponse;";
			// Slot 0 is this, so slots 1 and 2 are doExecute's host and request.
			host = 1;
			req = 2;
		} else if ("org/springframework/http/client/AbstractClientHttpRequest".equals(className)) {
			adapter = "valvadex.xtra.httpc.SpringRestTemplate";
			method = "execute";
			desc = "()Lorg/springframework/http/client/ClientHttpResponse;";
			// Both use slot 0, so the request object stands for both host and request.
			host = req = 0;
		} else if ("java/net/HttpURLConnection".equals(classDesc.superName)) {
			adapter = null;
			method = "getInputStream";
			desc = "()Ljava/io/InputStream;";
			host = req = 0;
		} else {
			return cv;
		}
		return new HookCV(cv, (access, name, d, exceptions, mv) -> !method.equals(name) || !desc.equals(d) ? null
				: new TraceMV(access, d, mv, TRACE, "start", "(Ljava/lang/String;Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;",
						"end", "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Throwable;)V") {
					protected void pushStartArgs() {
						// For HttpURLConnection, start gets null and then the connection twice.
						if (adapter == null) {
							mv.visitInsn(ACONST_NULL);
						} else {
							mv.visitLdcInsn(adapter);
						}
						mv.visitVarInsn(ALOAD, host);
						mv.visitVarInsn(ALOAD, req);
					}

					// the response returned, or none on a throw
					protected void pushEndArgs(boolean atReturn) {
						mv.visitInsn(atReturn ? DUP : ACONST_NULL);
					}
				});
	}
}
