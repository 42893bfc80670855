/*
 * Wraps a servlet request and an optional response so the agent can read them without linking to
 * either servlet API. Each getter looks its method up by name on the object's runtime class and
 * calls it reflectively. Any failure, from a missing method to an exception thrown inside it,
 * turns into null, or into 0 for the status.
 */
package valvadex.agent.proxy;

import java.lang.reflect.Method;

/**
 * A servlet request and response, javax or jakarta alike, read through reflection: the agent may
 * sit where neither servlet API can be seen, and both name these methods the same.
 */
public class HttpCtx {
	public final Request request;
	public final Response response;

	public HttpCtx(Object req, Object res) {
		this.request = new Request(req);
		// A null response stays null, so callers must check response before using it.
		this.response = res == null ? null : new Response(res);
	}

	/**
	 * getMethod finds only public methods, inherited ones included; each caller does its own cast
	 * or unboxing of the result.
	 */
	static Object call(Object o, String name, Class<?>[] types, Object... args) {
		try {
			Method m = o.getClass().getMethod(name, types);
			m.setAccessible(true);
			return m.invoke(o, args);
		} catch (Throwable t) {
			return null;
		}
	}

	private static final Class<?>[] NONE = new Class<?>[0];
	private static final Class<?>[] STRING = new Class<?>[] { String.class };

	public static class Request {
		public final Object inner;

		Request(Object inner) {
			this.inner = inner;
		}

		String text(String method) {
			return (String) call(inner, method, NONE);
		}

		public String getRequestURI() {
			return text("getRequestURI");
		}

		public String getMethod() {
			return text("getMethod");
		}

		public String getQueryString() {
			return text("getQueryString");
		}

		public String getRemoteAddr() {
			return text("getRemoteAddr");
		}

		public String getServerName() {
			return text("getServerName");
		}

		public String getContentType() {
			return text("getContentType");
		}

		public String getHeader(String name) {
			return (String) call(inner, "getHeader", STRING, name);
		}

		public void setAttribute(String name, Object value) {
			call(inner, "setAttribute", new Class<?>[] { String.class, Object.class }, name, value);
		}
	}

	public static class Response {
		public final Object inner;

		Response(Object inner) {
			this.inner = inner;
		}

		public int getStatus() {
			Object s = call(inner, "getStatus", NONE);
			return s instanceof Integer ? (Integer) s : 0;
		}
	}
}
