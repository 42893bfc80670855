/*
 * Builds the same servlet tracer as HttpTraceFactory, but it matches jakarta requests and does not
 * use the loader.
 */
package valvadex.agent.proxy;

/**
 * The tracer of jakarta servlet requests.
 */
public class HttpJakartaFactory {
	public static IHttpTrace create(ClassLoader loader) {
		return createValve(loader);
	}

	public static IHttpTrace createValve(ClassLoader loader) {
		return new HttpTraceFactory.ServletTrace("jakarta.servlet.http.HttpServletRequest");
	}
}
