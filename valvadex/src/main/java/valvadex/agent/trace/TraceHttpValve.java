/*
 * Entry points that a servlet container hook calls with raw javax or jakarta request and response
 * objects. Each API lazily builds its own adapter from the first request's class loader, wraps the
 * pair, starts a transaction trace and tags the request with the transaction id. The returned
 * context must later go to endHttpService or reject. Every failure is caught and logged and yields
 * null, so the host request goes on untraced.
 */
package valvadex.agent.trace;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.proxy.HttpCtx;
import valvadex.agent.proxy.HttpJakartaFactory;
import valvadex.agent.proxy.HttpTraceFactory;
import valvadex.agent.proxy.IHttpTrace;

public class TraceHttpValve {
	/**
	 * Created lazily by the first request of each path, javax and jakarta.
	 */
	private static IHttpTrace http = null;
	private static IHttpTrace httpJakarta = null;
	/**
	 * Both paths share this counter and decrement it on each failed attribute write. A failure is
	 * logged only while the value before the decrement is 0 or more, so the first 11 failures (10
	 * down to 0) are logged and later ones are silent.
	 */
	private static int errorCount = 10;

	public static Object startJavaxValve(Object req, Object res) {
		try {
			return startHttpJavaxValve(req, res);
		} catch (Throwable t) {
			Logger.println("Javax Valve", 10, "fail to deploy ", t);
			return null;
		}
	}

	public static Object startJakartaValve(Object req, Object res) {
		try {
			return startHttpJakartaValve(req, res);
		} catch (Throwable t) {
			Logger.println("Jakarta Valve", 10, "fail to deploy ", t);
			return null;
		}
	}

	/**
	 * ctx must be a value returned by a start method, because any other type fails the cast.
	 */
	public static Object reject(Object ctx) {
		return TxTrace.reject((TraceContext) ctx);
	}

	private static Object lock = new Object();

	private static Object startHttpJavaxValve(Object req, Object res) {
		if (!ConfTrace.trace_javax_servlet_enabled) {
			return null;
		}
		// The outer test skips the lock once the adapter exists. The inner test stops a thread
		// that waited on the lock from building a second adapter.
		if (http == null) {
			synchronized (lock) {
				if (http == null) {
					http = HttpTraceFactory.createValve(req.getClass().getClassLoader());
				}
			}
		}
		// A null wrap result means the pair can't be traced, so no transaction is started and null
		// is returned.
		HttpCtx hc = http.wrap(req, res);
		if (hc != null) {
			TraceContext ctx = TxTrace.startHttpTx(hc.request, hc.response);
			try {
				if (ctx != null) {
					// Stores the id as a decimal string under WTP-TXID. If this throws, ctx is
					// still returned, so the caller must still end it.
					hc.request.setAttribute("WTP-TXID", String.valueOf(ctx.txid));
				}
			} catch (Throwable t) {
				if (errorCount-- >= 0) {
					Logger.println("javax valve", t);
				}
			}
			return ctx;
		}
		return null;
	}

	private static Object startHttpJakartaValve(Object req, Object res) {
		if (!ConfTrace.trace_jakarta_servlet_enabled) {
			return null;
		}
		if (httpJakarta == null) {
			synchronized (lock) {
				if (httpJakarta == null) {
					httpJakarta = HttpJakartaFactory.createValve(req.getClass().getClassLoader());
				}
			}
		}
		HttpCtx hc = httpJakarta.wrap(req, res);
		if (hc != null) {
			TraceContext ctx = TxTrace.startHttpTx(hc.request, hc.response);
			try {
				if (ctx != null) {
					hc.request.setAttribute("WTP-TXID", String.valueOf(ctx.txid));
				}
			} catch (Throwable t) {
				if (errorCount-- >= 0) {
					Logger.println("jakarta valve", t);
				}
			}
			return ctx;
		}
		return null;
	}

	/**
	 * stat is the value a start method returned, and thro is the error that ended the request, if
	 * any.
	 */
	public static void endHttpService(Object stat, Throwable thro) {
		try {
			TxTrace.endHttpTx((TraceContext) stat, thro);
		} catch (Throwable t) {
			Logger.println("TraceValve", 10, "endHttpService", t);
		}
	}
}
