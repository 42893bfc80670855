/*
 * Records outbound HTTP calls made inside a traced transaction as HttpcStepX steps in that
 * transaction's profile. A startHttpCall overload checks that client tracing is enabled and that
 * the context is open, then startRealHttpCall fills the context's httpc fields, pushes a step and
 * returns an HttpcContext handle. endHttpCall takes that handle to set the status and errors,
 * compute the elapsed time, update the meter and statistics, clear the httpc fields and pop the
 * step. trace and doTrace record an already finished call in one pass by adding a complete step.
 * The public entry points catch every Throwable.
 */
package valvadex.agent.api.trace;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.counter.meter.MeterHTTPC;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.stat.StatHttpc;
import valvadex.agent.trace.BuildPos;
import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.LogSinkRemoteAccessStatus;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.trace.TraceHttpc;
import valvadex.lang.step.HttpcStepX;
import valvadex.util.HashUtil;
import valvadex.util.SysJMX;

public class TxHttpC {
    /**
     * A shared configuration singleton, read on every call.
     */
    static  Configure conf = Configure.getInstance();

    /**
     * Returns the same handle as startHttpCall, typed as Object.
     */
    @Deprecated
    static public Object startHttpc(String host, int port, String url) {
        return startHttpCall(host, port, url);
    }

    /**
     * Uses the thread's local context. The result is null when tracing is disabled, when there is
     * no open context, or on any Throwable. endHttpCall accepts that null and does nothing.
     */
    static public HttpcContext startHttpCall(String host, int port, String url) {
        try {
        	if (!conf.httpc_enabled) return null;
            TraceContext ctx = TraceContextManager.getLocalContext();
            if (TraceContext.isNullOrClosed(ctx))
                return null;
            return startRealHttpCall(new HttpCallSpec(host, port, url), ctx);
        } catch (Throwable t) {
            Logger.println("A126", 10, t);
            return null;
        }
    }
    
    static public HttpcContext startHttpCall(HttpCallSpec call) {
        try {
        	if (!conf.httpc_enabled) return null;
            TraceContext ctx = TraceContextManager.getLocalContext();
            if (TraceContext.isNullOrClosed(ctx))
                return null;
            // A null spec yields null rather than an exception.
            if (call == null)
                return null;
            return startRealHttpCall(call, ctx);
        } catch (Throwable t) {
            Logger.println("HttpC101", 10, t);
            return null;
        }
    }
    /**
     * start HTTPCALL
     * 
     * you must invoke endHttpCall afterwards to close the call step.
     * when ignoreNested is set, nothing is started while another call is active.
     */
    static public HttpcContext startHttpCall(HttpCallSpec call, boolean ignoreNested) {
        try {
        	if (!conf.httpc_enabled) return null;
            TraceContext ctx = TraceContextManager.getLocalContext();
            if (TraceContext.isNullOrClosed(ctx))
                return null;
            if (call == null)
                return null;
            if (ignoreNested) {
				// active_httpc_hash is set by startRealHttpCall and reset to 0 by endHttpCall, so
				// a non-zero value means a started call has not yet ended.
				if (ctx.active_httpc_hash != 0)
					return null;
			}
            return startRealHttpCall(call, ctx);
        } catch (Throwable t) {
            Logger.println("HttpC101", 10, t);
            return null;
        }
    }
    
    /**
     * Uses the given context instead of the thread-local one, with the same checks.
     */
    static public HttpcContext startHttpCall(HttpCallSpec call, TraceContext ctx) {
    	try {
    		if (!conf.httpc_enabled) return null;
    		if (TraceContext.isNullOrClosed(ctx))
    			return null;
    		if (call == null)
    			return null;
    		return startRealHttpCall(call, ctx);
    	} catch (Throwable t) {
    		Logger.println("HttpC101", 10, t);
    		return null;
    	}
    }
    
    
    
    static protected HttpcContext startRealHttpCall(HttpCallSpec call, TraceContext ctx) {
        // Saved on the context so they can be read while the call is in progress. endHttpCall
        // clears them again.
        ctx.httpc_url = call.url;
        ctx.httpc_host = call.host;
        ctx.httpc_port = call.port;

        HttpcStepX step = new HttpcStepX();
        step.start_time=ctx.getElapsedTime();
        
        step.driver = call.driver;
        step.stepId = call.stepId;
        
        step.param = call.parameter;
        
        // A null url leaves the step's url hash unset and registers no text.
        if(call.url != null){
            step.url = HashUtil.hash(call.url);
            DataTextAgent.HTTPC_URL.add(step.url, call.url);
        }
        
        String host = call.host;
        // When host:port mode is on and the port is positive, the port is folded into the host
        // text. For example, "svc" with port 8080 becomes "svc:8080", ctx.httpc_port becomes 0 and
        // step.port is left unset. Otherwise the port is kept on the step.
        if (conf.httpc_hostport_enabled && ctx.httpc_port > 0) {
            host = call.host + ":" + ctx.httpc_port;
            ctx.httpc_host = host;
            ctx.httpc_port = 0;
        } else {
            step.port = ctx.httpc_port;
        }
        

        // With a null host, neither the step nor ctx.httpc_host_hash gets a host hash.
        if (host != null) {
            step.host = ctx.httpc_host_hash = HashUtil.hash(host);
            DataTextAgent.HTTPC_HOST.add(step.host, host);
        }

        // The step stores CPU and allocation as offsets from the context's start baselines,
        // narrowed to int.
        if (ConfTrace.trace_httpc_resource_enabled) {
    		    if (conf.trace_cpu_step_enabled) {
                    step.start_cpu = (int) (SysJMX.getCurrentThreadCPU() - ctx.start_cpu);
            }
            if (conf.trace_malloc_step_enabled) {
                    step.start_mem = (int) (SysJMX.getCurrentThreadAllocBytes() - ctx.start_malloc);
            }
        }
        
		if (ConfTrace._trace_position_httpc_hash != 0) {
			BuildPos.profileHttpcPos(step, ctx.httpc_url);
		}
        
        // The step is pushed rather than added, so it stays open until endHttpCall pops it. The
        // same handle must therefore be passed to endHttpCall.
        ctx.profile.push(step);
        ctx.active_httpc_hash = step.url;
        
        ctx.httpc_stime = step.start_time;
        
        return new HttpcContext(ctx, step, null, null);
    }

    
    /**
     * If the object is not an HttpcContext, the cast fails and the failure is swallowed without
     * logging.
     */
    public static void endHttpc(Object stat, int status, String status_reason, Throwable thr) {
        try {
        	HttpcContext httpCallHandler = (HttpcContext) stat;
            endHttpCall(httpCallHandler, status, status_reason, thr);
        } catch (Throwable e) {
        }
    }
    
    /**
     * An argument whose static type is Object resolves to this overload, which casts it and
     * forwards to the typed version.
     */
    public static void endHttpCall(Object stat, int status, String status_reason, Throwable thr) {
        try {
            HttpcContext handler = (HttpcContext) stat;
            endHttpCall(handler, status, status_reason, thr);
        } catch (Throwable e) {
        }
    }

    public static void endHttpCall(HttpcContext handler, int status, String status_reason, Throwable thr) {
        try {
            if(handler==null){
                return;
            }
            TraceContext ctx = handler.context;
            HttpcStepX step = (HttpcStepX) handler.step;

            // The status is set before the checks, so that checkStatusAndError can rely on it. A
            // status still at 0 afterwards is handled as an exception-based error using thr.
            step.status = status;
            
            if(conf.httpc_status_error_enable){
                TraceHttpc.checkStatusAndError(ctx, step, status_reason, thr);
            }
            
            
            if(step.status == 0){
                TraceHttpc.handleHttpcExceptionError(ctx, step, thr);
            }
            
            // The elapsed time is the context's current elapsed time minus the step start, clamped
            // at 0. For example, a start of 120 and a current time of 470 give 350.
            step.elapsed = ctx.getElapsedTime() - step.start_time;
            if(step.elapsed < 0) {
            	step.elapsed = 0;
            }
            // A call is marked slow only if no error was set and it exceeded the configured
            // maximum.
            if(step.error == 0 && step.elapsed > ConfTrace.trace_error_httpc_time_max){
                TraceHttpc.handleHttpcSlowError(ctx, step);
            }
            
            if(step.error==0){
                LogSinkRemoteAccessStatus.httpOk(ctx.httpc_host, step);
            }

            /*
             * statics
             */
            MeterHTTPC.getInstance().add(step.host, step.elapsed, step.error!=0);
            StatHttpc.getInstance().addHttpcTime(ctx.service_hash, step.url, step.host, step.port, step.elapsed, step.error!=0);

            /*
             * update trace context
             */
            ctx.active_httpc_hash = 0;
            ctx.httpc_url = null;
            ctx.httpc_host = null;
            ctx.httpc_host_hash = 0;
            ctx.httpc_stime = 0;
            
            ctx.httpc_count++;
            ctx.httpc_time += step.elapsed;
            // Closes the step that startRealHttpCall pushed.
            ctx.profile.pop(step);
        } catch (Throwable t) {
            Logger.println("A127", 10, t);
        }

    }
    
 
    static public void trace(String host, int port, String url, int elapsed, int status, String status_reason, Throwable thr) {
    	if (!conf.httpc_enabled) return;
        TraceContext ctx = TraceContextManager.getLocalContext();
        // Only null is rejected here. Unlike the start methods, there is no closed-context check.
        if (ctx == null)
            return;
        doTrace(ctx, host, port, url, elapsed, status, status_reason, thr);
    }
    
    static public void trace(TraceContext ctx, String host, int port, String url, int elapsed, int status, String status_reason, Throwable thr) {
    	if (!conf.httpc_enabled) return;
        if (ctx == null)
            return;
        doTrace(ctx, host, port, url, elapsed, status, status_reason, thr);
    }

    /**
     * Null url and host default to "/" and "". The step's start_time is the context's elapsed time
     * when it is recorded, while elapsed comes from the caller. Unlike endHttpCall, this path
     * makes no status-0 exception check and no httpOk call, and leaves the context's active httpc
     * fields untouched.
     */
    static protected void doTrace(TraceContext ctx, String host, int port, String url, int elapsed, int status, String status_reason, Throwable thr) {
        try {
            if(url == null) url = "/";
            if(host == null) host = "";
            HttpcStepX step = new HttpcStepX();
            step.start_time = ctx.getElapsedTime();
            
            step.url = HashUtil.hash(url);
            DataTextAgent.HTTPC_URL.add(step.url, url);
            
            if (conf.httpc_hostport_enabled && port > 0) {
                host = host + ":" + port;
            } else {
                step.port = port;
            }
            step.host = HashUtil.hash(host);
            DataTextAgent.HTTPC_HOST.add(step.host, host);
            step.status = status;
            step.elapsed = elapsed;
            
            if(conf.httpc_status_error_enable){
                TraceHttpc.checkStatusAndError(ctx, step, status_reason, thr);
            }
            
            if(step.error == 0 && step.elapsed > ConfTrace.trace_error_httpc_time_max){
                TraceHttpc.handleHttpcSlowError(ctx, step);
            }

            MeterHTTPC.getInstance().add(step.host,step.elapsed, step.error!=0);            
            StatHttpc.getInstance().addHttpcTime(ctx.service_hash, step.url, step.host, step.port, step.elapsed, step.error!=0);

            ctx.httpc_count++;
            ctx.httpc_time += step.elapsed;

            // Added as a complete step, with no push and pop.
            ctx.profile.add(step);
        } catch (Throwable t) {
            Logger.println("A127", 10, t);
        }

    }

}
