/*
 * Traces each Feign HTTP call when the current thread has a trace context. It builds a call spec
 * from the request URL and attaches tracing headers to the request through Request._append_. It
 * then starts the call record, runs the wrapped execution via OriginMethod, and closes the record
 * in finally with the status, the reason and any IOException.
 */
package feign;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import valvadex.agent.api.trace.HttpCallSpec;
import valvadex.agent.api.trace.TxHttpC;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.SkipLoad;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.util.StringUtil;

@SkipLoad
public interface Client {
	@Weaving
	public static class Default implements Client {
		public Response execute(Request request, Request.Options options) throws IOException {
			HttpcContext hctx = null;
			Throwable thr = null;
			TraceContext ctx = TraceContextManager.getLocalContext();
			if (ctx != null) {
				HttpCallSpec spec = new HttpCallSpec();
				spec.driver = "FeignClient";
				try {
					URL urlObj = new URL(request.url());
					spec.url = urlObj.getPath();
					if(StringUtil.isEmpty(spec.url)) {
						spec.url="/";
					}
					spec.host = urlObj.getHost();
					spec.port = urlObj.getPort();
					// URL.getPort returns -1 when the URL names no port, so the scheme's default
					// is used: "https" gives 443 and any other scheme gives 80.
					if (spec.port <= 0) {
						if ("https".equals(urlObj.getProtocol()))
							spec.port = 443;
						else
							spec.port = 80;
					}
				} catch (Exception e) {
					// If the URL cannot be parsed, the call is still traced, with an empty url and
					// host.
					e.printStackTrace();
					spec.url = "";
					spec.host = "";
				}

				// Headers must be attached before the call runs so that headers() includes them.
				spec.stepId = $$transfer(request, ctx);
				hctx = TxHttpC.startHttpCall(spec);
			}
			Response res = null;
			try {
				res = (Response) OriginMethod.callIOException();
			} catch (IOException e) {
				thr = e;
				throw e;
			} finally {
				try {
					// If no response was returned, as on an IOException, status stays 0 and reason
					// stays null.
					int status = 0;
					String reason = null;
					if (res != null) {
						status = res.status();
						// The reason is read only for non-200 responses.
						reason = status == 200 ? null : res.reason();						
					}
					// hctx is null when there was no trace context; any Throwable from ending the
					// record is caught, so it never replaces the call's result or exception.
					TxHttpC.endHttpCall(hctx, status, reason, thr);
				} catch (Throwable t) {
				}
			}
			return res;
		}

		// Attaches the multi-transaction tracing headers to the outgoing request
		long $$transfer(Request request, TraceContext ctx) {
			// The step id stays 0 unless the caller-id header is added.
			long stepId = 0l;
			try {
				if (ConfMTrace.mtrace_enabled) {
					Map<String, Collection<String>> headers = new HashMap<String, Collection<String>>();
					headers.put(ConfMTrace._trace_mtrace_poid_key, $$to(TraceContext.transferPOID()));
					if(ConfMTrace.stat_mtrace_enabled) {
						headers.put(ConfMTrace._trace_mtrace_spec_key1, $$to(ctx.transferSPEC_URL1()));
					}
					if (ConfMTrace.mtid_mtrace_enabled && ctx.mtid != 0) {
						stepId = TraceContext.getNextCallerStepId();
						headers.put(ConfMTrace._trace_mtrace_caller_key, $$to(ctx.transferMTID_CALLERTX(stepId)));
					}
					if (ConfMTrace.mtrace_traceparent_enabled) {
						// Without the caller-id step, the traceparent header is built with step id
						// 0.
						headers.put(ConfMTrace._trace_mtrace_traceparent_key, $$to(ctx.transferMTID_TRACEPARENT(stepId)));
					}
					// Replaces any header map appended to this request earlier.
					request._append_(headers);
				}
			} catch (Throwable t) {
			}
			return stepId;
		}

		/**
		 * Header map values are collections, so each single value is wrapped in a one-element
		 * list.
		 */
		Collection<String> $$to(String v) {
			List<String> out = new ArrayList<String>(1);
			out.add(v);
			return out;
		}

	}
}
