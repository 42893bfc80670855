package valvadex.agent.proxy;

/**
 * The tracer of javax servlet requests, which it recognises by their interface.
 */
public class HttpTraceFactory {
	public static IHttpTrace createValve(ClassLoader loader) {
		return new ServletTrace("javax.servlet.http.HttpServletRequest");
	}

	/**
	 * Wraps the requests that implement the named servlet interface.
	 */
	static class ServletTrace implements IHttpTrace {
		private final String requestType;

		ServletTrace(String requestType) {
			this.requestType = requestType;
		}

		public HttpCtx wrap(Object req, Object res) {
			// Returns null for a null request or one not implementing requestType. res may be
			// null.
			return req != null && implementsType(req.getClass(), requestType) ? new HttpCtx(req, res) : null;
		}

		/**
		 * Walks the superclasses and, recursively, their superinterfaces, comparing names so an
		 * interface from any loader matches.
		 */
		static boolean implementsType(Class<?> c, String name) {
			for (; c != null; c = c.getSuperclass()) {
				for (Class<?> i : c.getInterfaces()) {
					if (i.getName().equals(name) || implementsType(i, name)) {
						return true;
					}
				}
			}
			return false;
		}
	}
}
