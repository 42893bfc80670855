/*
 * Traces jakarta servlet requests along the same path as the valve class. The service and filter
 * entries both go through startHttp and share one lazily built adapter, which here comes from
 * HttpJakartaFactory.create. Failures to set the request attribute are dropped without logging.
 */
package valvadex.agent.trace;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.proxy.HttpCtx;
import valvadex.agent.proxy.HttpJakartaFactory;
import valvadex.agent.proxy.IHttpTrace;

public class TraceJakarta {
	private static IHttpTrace http = null;

	public static Object startHttpService(Object req, Object res) {
		try {
			return startHttp(req, res);
		} catch (Throwable t) {
			Logger.println("TraceJakarta", 10, "fail to deploy ", t);
			return null;
		}
	}

	/**
	 * Behaves the same as startHttpService, including its handling of failures.
	 */
	public static Object startHttpFilter(Object req, Object res) {
		try {
			return startHttp(req, res);
		} catch (Throwable t) {
			Logger.println("TraceJakarta", 10, "fail to deploy ", t);
			return null;
		}
	}

	public static Object reject(Object ctx) {
		return TxTrace.reject((TraceContext) ctx);
	}

	private static Object lock = new Object();

	private static Object startHttp(Object req, Object res) {
		if (!ConfTrace.trace_jakarta_servlet_enabled) {
			return null;
		}
		if (http == null) {
			synchronized (lock) {
				// The adapter is built once from the first request's class loader, and later
				// requests reuse it whichever loader their class comes from.
				if (http == null) {
					http = HttpJakartaFactory.create(req.getClass().getClassLoader());
				}
			}
		}
		HttpCtx hc = http.wrap(req, res);
		if (hc != null) {
			TraceContext ctx = TxTrace.startHttpTx(hc.request, hc.response);
			try {
				// The context is returned even when the attribute write fails, so the caller must
				// still end or reject it.
				if (ctx != null) {
					hc.request.setAttribute("WTP-TXID", String.valueOf(ctx.txid));
				}
			} catch (Throwable e) {
			}
			return ctx;
		}
		return null;
	}

	public static void endHttpService(Object stat, Throwable thro) {
		try {
			TxTrace.endHttpTx((TraceContext) stat, thro);
		} catch (Throwable t) {
			Logger.println("TraceJakarta", 10, "endHttpService", t);
		}
	}
}
