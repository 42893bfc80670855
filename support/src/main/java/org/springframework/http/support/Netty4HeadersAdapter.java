/*
 * Copies trace-propagation values into the wrapped Netty headers as the adapter is built, for an
 * agent that weaves this class. The constructor reads a transaction id from the "wtp-tx-exchange"
 * header and looks up its trace context. When one is found and multi-trace is on, $transfer fills
 * a map of trace keys, which is then copied into the headers. Errors are caught and logged against
 * a shared budget.
 */
package org.springframework.http.support;

import io.netty.handler.codec.http.HttpHeaders;

import java.util.HashMap;
import java.util.Map;

import valvadex.agent.Logger;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.util.CastUtil;

@Weaving
public final class Netty4HeadersAdapter {

	private HttpHeaders headers;  // Wrapped headers

	/**
	 * Shared by all instances, each logged error lowers it, so at most 30 errors are printed.
	 */
	static int errLogCount = 30;

	public Netty4HeadersAdapter(HttpHeaders headers) {


		TraceContext ctx = null;
		try {

			String txidStr = this.headers.get("wtp-tx-exchange");
			// A missing or empty id leaves ctx null, so no headers are added.
			if (txidStr != null && txidStr.length() > 0) {
				long txid = CastUtil.clong(txidStr);
				ctx = TraceContextManager.getContext(txid);
			}

			if (ctx != null && ConfMTrace.mtrace_enabled) {
				
				Map<String, String> newHeader = new HashMap<String, String>();
                
                $transfer(ctx, newHeader);
				
				for(Map.Entry<String, String> e : newHeader.entrySet()) {
					// Catching per entry lets one failed set skip only that header.
					try {
						
						if (e.getKey() != null && e.getValue() != null) {
							this.headers.set(e.getKey(), e.getValue());
							
						}
					} catch (Throwable t) {
						if (Logger.checkOk("Netty4HeadersAdapter", 10) && errLogCount > 0) {
							Logger.println("Netty4HeadersAdapter", t);
							errLogCount--;
						}						
					}
				}
			}

		} catch (Throwable t) {

			if (Logger.checkOk("Netty4HeadersAdapter", 10) && errLogCount > 0) {
				Logger.println("Netty4HeadersAdapter", t);
				errLogCount--;
			}
		}
	}

    /**
     * The step id stays 0 unless a caller step is taken, so traceparent then carries 0.
     */
    private long $transfer(TraceContext ctx, Map<String, String> headers) {

        long stepId = 0L;
        try {
            headers.put(ConfMTrace._trace_mtrace_poid_key, TraceContext.transferPOID());
            
            if (ConfMTrace.stat_mtrace_enabled) {
                headers.put(ConfMTrace._trace_mtrace_spec_key1, ctx.transferSPEC_URL1());
            }            
            
            if (ConfMTrace.mtid_mtrace_enabled && ctx.mtid != 0) {
                stepId = TraceContext.getNextCallerStepId();
                headers.put(ConfMTrace._trace_mtrace_caller_key, ctx.transferMTID_CALLERTX(stepId));
            }
            
    		if (ConfMTrace.mtrace_traceparent_enabled) {
                headers.put(ConfMTrace._trace_mtrace_traceparent_key, ctx.transferMTID_TRACEPARENT(stepId));
            }


            ctx.httpc_stepId = stepId;
        } catch (Throwable e) {
            // On failure, keys put before the error stay in the map, and httpc_stepId is left
            // unset.
            Logger.println("Netty4HeadersAdapter", 10, "transfer: " + e);
        }
        return stepId;
    }
}
