/*
 * Turns hooked HTTP client calls and socket connects into steps of the current transaction. start
 * returns an HttpcContext handle, or null when the call is not traced, and the hook passes it back
 * to end. end reads the status through the same IHttpClient adapter and hands over to
 * TxHttpC.endHttpCall. The answered map marks HttpURLConnection objects already traced, so their
 * repeated getInputStream calls are skipped. start, end, setName, startSocket and endSocket catch
 * every Throwable and log it, so nothing thrown here reaches the application.
 */
package valvadex.agent.trace;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.api.trace.HttpCallSpec;
import valvadex.agent.api.trace.TxHttpC;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.proxy.HttpClientFactory;
import valvadex.agent.proxy.IHttpClient;
import valvadex.agent.proxy.UrlConnectionClient;
import valvadex.agent.stat.ErrorArg;
import valvadex.agent.stat.StatError;
import valvadex.agent.trace.exception.ExceptionAlert;
import valvadex.lang.step.HttpcStepX;
import valvadex.lang.step.MessageStep;
import valvadex.lang.step.Step;
import valvadex.util.HashUtil;

/**
 * The errors of outgoing calls, and the entry points the HTTP client and socket hooks call.
 */
public class TraceHttpc {
	static final Configure conf = Configure.getInstance();
	static final IHttpClient URLCONN = new UrlConnectionClient();
	/**
	 * The hash under which the text "SOCKET CONNECT" is registered for socket message steps.
	 */
	static final int SOCKET = HashUtil.hash("SOCKET CONNECT");
	// HttpURLConnection hands out its answer again on each getInputStream: it is traced once
	static final Map<Object, Boolean> answered = Collections.synchronizedMap(new WeakHashMap<Object, Boolean>());

	/**
	 * Only status 400 and above is an error; the message is the status plus any reason, e.g. "503
	 * Service Unavailable".
	 */
	public static void checkStatusAndError(TraceContext ctx, HttpcStepX step, String reason, Throwable thr) {
		if (step.status >= 400) {
			error(ctx, step, thr, "HTTPC_STATUS", step.status + (reason == null ? "" : " " + reason), reason);
		}
	}

	/**
	 * No answer came: the exception, if any, is the call's error.
	 */
	public static void handleHttpcExceptionError(TraceContext ctx, HttpcStepX step, Throwable thr) {
		// A nonzero step.error means an error was already recorded for this call, so a status
		// error is not counted a second time.
		if (step.error == 0) {
			error(ctx, step, thr, thr == null ? "HTTPC_NO_RESPONSE" : null, thr == null ? null : thr.getMessage(), null);
		}
	}

	public static void handleHttpcSlowError(TraceContext ctx, HttpcStepX step) {
		// The message reads as, e.g., "8200 ms > 8000".
		error(ctx, step, null, "HTTPC_SLOW", step.elapsed + " ms > " + ConfTrace.trace_error_httpc_time_max, null);
	}

	static void error(TraceContext ctx, HttpcStepX step, Throwable thr, String cls, String msg, String reason) {
		ErrorArg arg = new ErrorArg();
		arg.exception = thr;
		arg.className = cls;
		arg.message = msg;
		arg.status = step.status;
		arg.setTraceCtx(ctx);
		// The code StatError returns is stored on the step, and a nonzero value makes
		// handleHttpcExceptionError skip the call.
		step.error = StatError.getInstance().addError(arg);
		ExceptionAlert.getInstance().httpc(ctx, arg, step.status, reason);
	}

	/**
	 * A hooked client's call starts: adapter names its IHttpClient (null for HttpURLConnection),
	 * host is what it reads host and port from. Null when not traced.
	 */
	public static Object start(String adapter, Object host, Object req) {
		try {
			TraceContext ctx = TraceContextManager.getLocalContext();
			// Skipped when tracing is off, there is no open transaction, or this HttpURLConnection
			// was already traced.
			if (!conf.httpc_enabled || TraceContext.isNullOrClosed(ctx) || (adapter == null && answered.containsKey(req))) {
				return null;
			}
			// a call an outer hooked client makes is part of that client's step, and so is its answer
			if (ctx.active_httpc_hash != 0) {
				// The inner HttpURLConnection is marked as answered, so its later getInputStream
				// calls are skipped as well.
				if (adapter == null) {
					answered.put(req, Boolean.TRUE);
				}
				return null;
			}
			// The adapter is looked up through the request class's loader; with none, the call
			// goes untraced.
			IHttpClient c = adapter == null ? URLCONN : HttpClientFactory.create(req.getClass().getClassLoader(), adapter);
			if (c == null) {
				return null;
			}
			HttpCallSpec call = new HttpCallSpec(c.getHost(host), c.getPort(host), c.getURI(req));
			call.driver = c.getClass().getSimpleName();
			// The headers go onto the request before it is sent, so the callee can link itself to
			// this step.
			if (ConfMTrace.mtrace_enabled) {
				call.stepId = transfer(c, req, ctx);
			}
			HttpcContext h = TxHttpC.startHttpCall(call, ctx);
			// startHttpCall may decline; client and request are set only on a real handle, because
			// end reads both of them.
			if (h != null) {
				h.client = c;
				h.request = req;
			}
			return h;
		} catch (Throwable t) {
			Logger.println("HttpC201", 10, t);
			return null;
		}
	}

	/**
	 * The multi-transaction headers; the calling step's id, or 0 when no caller header is sent.
	 */
	static long transfer(IHttpClient c, Object req, TraceContext ctx) {
		// stepId stays 0 unless the caller header is sent, so a traceparent sent without it
		// carries a zero parent id.
		long stepId = 0;
		c.addHeader(req, ConfMTrace._trace_mtrace_poid_key, TraceContext.transferPOID());
		if (ConfMTrace.stat_mtrace_enabled) {
			c.addHeader(req, ConfMTrace._trace_mtrace_spec_key1, ctx.transferSPEC_URL1());
		}
		if (ConfMTrace.mtid_mtrace_enabled && ctx.mtid != 0) {
			stepId = TraceContext.getNextCallerStepId();
			c.addHeader(req, ConfMTrace._trace_mtrace_caller_key, ctx.transferMTID_CALLERTX(stepId));
		}
		if (ConfMTrace.mtrace_traceparent_enabled) {
			c.addHeader(req, ConfMTrace._trace_mtrace_traceparent_key, ctx.transferMTID_TRACEPARENT(stepId));
		}
		return stepId;
	}

	/**
	 * The call ends with the response returned, or with thr.
	 */
	public static void end(Object res, Object hctx, Throwable thr) {
		// A null handle means start did not trace the call.
		if (hctx == null) {
			return;
		}
		try {
			HttpcContext h = (HttpcContext) hctx;
			// HttpURLConnection is its own response, so the status is read from the request, and
			// marking it keeps later starts for it untraced.
			if (h.client == URLCONN) {
				res = h.request;
				answered.put(res, Boolean.TRUE);
			}
			// No response gives status 0; the reason is asked for only at 400 and above.
			int status = res == null ? 0 : h.client.getStatus(res);
			TxHttpC.endHttpCall(h, status, status >= 400 ? h.client.getStatusReason(res) : null, thr);
		} catch (Throwable t) {
			Logger.println("HttpC202", 10, t);
		}
	}

	/**
	 * A hooked method's value names the call in progress.
	 */
	public static void setName(Object name) {
		try {
			TraceContext ctx = TraceContextManager.getLocalContext();
			// Nothing is renamed unless a call is in progress.
			if (ctx == null || ctx.active_httpc_hash == 0 || name == null) {
				return;
			}
			Step[] steps = ctx.profile.getSteps();
			// The search runs newest first for the step whose url hash equals active_httpc_hash,
			// the call in progress; its hash and the context's both become the hash of the new
			// name.
			for (int i = steps.length - 1; i >= 0; i--) {
				if (steps[i] instanceof HttpcStepX && ((HttpcStepX) steps[i]).url == ctx.active_httpc_hash) {
					ctx.httpc_url = name.toString();
					((HttpcStepX) steps[i]).url = ctx.active_httpc_hash = HashUtil.hash(ctx.httpc_url);
					DataTextAgent.HTTPC_URL.add(ctx.active_httpc_hash, ctx.httpc_url);
					return;
				}
			}
		} catch (Throwable t) {
			Logger.println("HttpC203", 10, t);
		}
	}

	public static Object startSocket(Object addr) {
		try {
			TraceContext ctx = TraceContextManager.getLocalContext();
			// Only an InetSocketAddress gives a host and port to describe.
			if (TraceContext.isNullOrClosed(ctx) || !(addr instanceof InetSocketAddress)) {
				return null;
			}
			InetSocketAddress a = (InetSocketAddress) addr;
			MessageStep s = new MessageStep();
			s.start_time = ctx.getElapsedTime();
			s.hash = SOCKET;
			s.desc = a.getHostString() + ":" + a.getPort();
			DataTextAgent.MESSAGE.add(SOCKET, "SOCKET CONNECT");
			// Until endSocket clears it, getActiveStatus reports 4 for this transaction.
			ctx.socket_connecting = true;
			// The handle has no client or request, because endSocket needs only the context and
			// the step.
			return new HttpcContext(ctx, s, null, null);
		} catch (Throwable t) {
			Logger.println("HttpC204", 10, t);
			return null;
		}
	}

	public static void endSocket(Object hctx, Throwable thr) {
		if (hctx == null) {
			return;
		}
		try {
			HttpcContext h = (HttpcContext) hctx;
			h.context.socket_connecting = false;
			h.step.elapsed = h.context.getElapsedTime() - h.step.start_time;
			// The step joins the profile only here, once its elapsed time is known.
			h.context.profile.add(h.step);
		} catch (Throwable t) {
			Logger.println("HttpC204", 10, t);
		}
	}
}
