package valvadex.agent.api.trace;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfApdex;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.counter.meter.tx.MeterService;
import valvadex.agent.data.DataProfileAgent;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.proxy.HttpCtx;
import valvadex.agent.stat.ErrorArg;
import valvadex.agent.trace.MTraceHelper;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.trace.TraceSamplingManager;
import valvadex.lang.pack.ProfilePack;
import valvadex.lang.service.TxRecord;
import valvadex.util.HashUtil;
import valvadex.util.IPUtil;
import valvadex.util.KeyGen;
import valvadex.util.SysJMX;

/**
 * Starts and ends whole transactions: HTTP requests and named services. At the end the profile is
 * built, the meters are fed and the profile goes to DataProfileAgent.
 */
public class TxTrace {
	/**
	 * Ends a transaction as rejected: its profile is sent at most once a second.
	 */
	public static final Throwable REJECT = new Throwable("REJECT");

	static Configure conf = Configure.getInstance();

	/**
	 * Null when this thread is already in a transaction, so a servlet under a traced valve does
	 * not start a second one.
	 */
	public static TraceContext startHttpTx(HttpCtx.Request req, HttpCtx.Response res) {
		// The nested check comes first, so sampling is never consulted inside an existing
		// transaction.
		if (TraceContextManager.getLocalContext() != null || sampledOut()) {
			return null;
		}
		String uri = req.getRequestURI();
		TraceContext ctx = newContext(uri);
		ctx.http_response = res;
		ctx.http_url = ctx.origin_url = uri;
		ctx.http_method = req.getMethod();
		ctx.http_query = req.getQueryString();
		ctx.http_content_type = req.getContentType();
		String host = req.getHeader("Host");
		// The Host header is preferred. The server name is used only when the header is absent.
		ctx.http_host = host != null ? host : req.getServerName();
		if (ctx.http_host != null) {
			ctx.http_host_hash = HashUtil.hash(ctx.http_host);
			DataTextAgent.HTTP_DOMAIN.add(ctx.http_host_hash, ctx.http_host);
		}
		ctx.remoteAddr = req.getRemoteAddr();
		// Any colon marks the address as IPv6. Such an address is not converted, and remoteIp
		// keeps its default.
		if (ctx.remoteAddr != null && ctx.remoteAddr.indexOf(':') >= 0) {
			ctx.remoteAddrIPv6 = true;
		} else if (ctx.remoteAddr != null) {
			ctx.remoteIp = IPUtil.toInt(ctx.remoteAddr);
		}
		// A missing header leaves the field at 0 and registers no text.
		ctx.userAgent = text(DataTextAgent.USERAGENT, req.getHeader("User-Agent"));
		ctx.referer = text(DataTextAgent.REFERER, req.getHeader("Referer"));
		// The caller is set before start, so it is in place once the context becomes the thread's.
		MTraceHelper.setCaller(ctx, req);
		TraceContextManager.start(ctx);
		return ctx;
	}

	/**
	 * Returns 0 for null text and registers nothing. Otherwise it returns the text's hash after
	 * registering it.
	 */
	private static int text(DataTextAgent.HashedData type, String text) {
		if (text == null) {
			return 0;
		}
		int hash = HashUtil.hash(text);
		type.add(hash, text);
		return hash;
	}

	/**
	 * With no context of its own (a servlet under a traced valve), the exception is recorded on
	 * the transaction this thread is in.
	 */
	public static void endHttpTx(TraceContext ctx, Throwable thr) {
		if (ctx == null) {
			ctx = TraceContextManager.getLocalContext();
			if (ctx != null) {
				// Called even when thr is null. The context decides what that means.
				ctx.handleMethodErrorStack(thr);
			}
			return;
		}
		if (ctx.http_response != null) {
			// The status is read from the response at the end, after the application has set it.
			ctx.status = ctx.http_response.getStatus();
		}
		endTx(ctx, thr);
	}

	/**
	 * A transaction that is not an HTTP request, named by the caller; null when this thread is
	 * already in one.
	 */
	public static TraceContext startTx(String name) {
		if (TraceContextManager.getLocalContext() != null || sampledOut()) {
			return null;
		}
		TraceContext ctx = newContext(name);
		// Only named transactions build an mtid here. HTTP ones get their caller through
		// setCaller.
		MTraceHelper.buildMtid(ctx);
		TraceContextManager.start(ctx);
		return ctx;
	}

	private static boolean sampledOut() {
		return ConfTrace.trace_sampling_enabled && TraceSamplingManager.getInstance().isSampled() == false;
	}

	private static TraceContext newContext(String name) {
		// every transaction that starts counts toward the arrival rate
		MeterService.getInstance().arrival++;
		TraceContext ctx = new TraceContext(ConfTrace._trace_collecting_mode);
		ctx.thread = Thread.currentThread();
		ctx.txid = KeyGen.next();
		ctx.service_name = name;
		ctx.service_hash = HashUtil.hash(name);
		// These baselines are what step-level CPU and allocation offsets subtract.
		if (conf.trace_cpu_endpoint_enabled) {
			ctx.start_cpu = SysJMX.getCurrentThreadCPU();
		}
		if (conf.trace_malloc_endpoint_enabled) {
			ctx.start_malloc = SysJMX.getCurrentThreadAllocBytes();
		}
		return ctx;
	}

	public static void endTx(TraceContext ctx, Throwable thr) {
		// A null or already closed context is ignored.
		if (ctx == null || ctx.closed) {
			return;
		}
		boolean rejected = thr == REJECT;
		// REJECT is only a marker, so the profile is built without it as an error.
		ProfilePack profile = TxChild.buildProfile(ctx, rejected ? null : thr);
		TxRecord tx = profile.transaction;
		tx.status = ctx.status;
		tx.appctx = ctx.appctx;
		// 2 satisfied, 1 tolerated, 0 frustrated or failed
		int t = ConfApdex.apdex_time;
		// For example, with apdex_time 500: elapsed 500 gives 2, 2000 gives 1 and 2001 gives 0.
		// Error level 20 or more gives 0 whatever the time.
		tx.apdex = tx.errorLevel >= 20 ? 0 : tx.elapsed <= t ? 2 : tx.elapsed <= 4 * t ? 1 : 0;
		if (ctx.addMeterServiceEnabled) {
			MeterService.getInstance().add(tx);
		}
		// The profile is sent before reset, since reset clears the context it reads.
		DataProfileAgent.sendProfile(ctx, profile, rejected);
		ctx.reset();
	}

	/**
	 * Renames the current transaction after a value the application hands over.
	 */
	public static void setServiceName(Object name) {
		try {
			TraceContext ctx = TraceContextManager.getLocalContext();
			if (ctx != null && name != null) {
				ctx.service_name = name.toString();
				// The hash is recomputed so the name and its hash stay matched.
				ctx.service_hash = HashUtil.hash(ctx.service_name);
			}
		} catch (Throwable t) {
			Logger.println("TxTrace", 10, "setServiceName " + t);
		}
	}

	/**
	 * Makes a value the application hands over the current transaction's multi-transaction id.
	 */
	public static void setMtid(Object id) {
		try {
			TraceContext ctx = TraceContextManager.getLocalContext();
			if (ctx != null && id != null) {
				// The id's text is reduced to a 64-bit hash, and mtid_build_checked is set along
				// with it.
				ctx.mtid = HashUtil.hash64(id.toString());
				ctx.mtid_build_checked = true;
			}
		} catch (Throwable t) {
			Logger.println("TxTrace", 10, "setMtid " + t);
		}
	}

	/**
	 * Always returns null.
	 */
	public static Object reject(TraceContext ctx) {
		endTx(ctx, REJECT);
		return null;
	}

	/**
	 * Business exceptions, named in trace_biz_exceptions, end a transaction at error level 10.
	 */
	public static boolean isBizException(int classHash) {
		return ConfTrace.trace_biz_exceptions.contains(classHash);
	}

	public static boolean isBizException(Throwable t) {
		// Matching uses String.hashCode of the fully qualified class name, not HashUtil, so list
		// entries must be hashed the same way.
		return isBizException(t.getClass().getName().hashCode());
	}

	/**
	 * An entry Class:status in trace_biz_exceptions makes the exception a business one only with
	 * that response status.
	 */
	public static boolean isBizExceptionAndStatus(Throwable t, int status) {
		// For example, an IOException with status 500 is looked up as "java.io.IOException:500".
		return isBizException((t.getClass().getName() + ":" + status).hashCode());
	}

	public static boolean isIgnoreExceptionTx(Throwable t, int service_hash, String service_name) {
		// Ignored when either the exception class or the service name is listed. A null service
		// name matches only on the class.
		return ConfTrace.trace_ignore_exceptions.contains(t.getClass().getName().hashCode())
				|| (service_name != null && ConfTrace.trace_ignore_error_services.contains(service_name.hashCode()));
	}

	public static void errorMessageToTx(TxRecord tx, ErrorArg arg) {
		// An explicit class name is preferred. Otherwise the exception's class is used, and null
		// is used when both are absent.
		tx.error_class = arg.className != null ? arg.className
				: arg.exception != null ? arg.exception.getClass().getName() : null;
		tx.error_message = arg.message;
	}
}
