/*
 * Creates child trace contexts under a parent transaction's context, and turns each one into a
 * profile pack when it ends. startChild first records a message step in the parent's profile that
 * holds the child id, the offset and a new step id. It then builds a context that copies the
 * parent's multi-transaction fields and passes the parent's current elapsed time to
 * resetStartTime. startSpringAsync builds the same kind of context without the parent step, and
 * registers it through TraceContextManager.start. endChild hands the context to buildProfile,
 * sends the result as a child profile, and then resets the context.
 */
package valvadex.agent.api.trace;

import valvadex.agent.Configure;
import valvadex.agent.ParamSecurity;
import valvadex.agent.SecurityMaster;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.data.DataProfileAgent;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.stat.ErrorArg;
import valvadex.agent.stat.StatError;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.trace.exception.ExceptionAlert;
import valvadex.lang.pack.ProfilePack;
import valvadex.lang.service.TxRecord;
import valvadex.lang.step.MessageStepX;
import valvadex.lang.value.DecimalValue;
import valvadex.lang.value.TextValue;
import valvadex.notice.VALVADEX_ERROR;
import valvadex.util.DateUtil;
import valvadex.util.HashUtil;
import valvadex.util.IntKeyMap;
import valvadex.util.KeyGen;
import valvadex.util.SysJMX;

public class TxChild {
	/**
	 * Returns null when there is no parent. Unlike startSpringAsync, this does not call
	 * TraceContextManager.start; attachChild is the separate entry that attaches a context.
	 */
	public static TraceContext startChild(TraceContext pctx, String subName) {
		if (pctx == null) return null;
		// 자식 txid 생성
		long ctxid = KeyGen.next();
		// The parent's elapsed time at this moment is used in four places: the step's start_time,
		// the "offset" attribute, the child's resetStartTime and the "OffsetTime" field. For
		// example, if the parent is 150 into its run, all four receive 150.
		int parentOffsetTime = pctx.getElapsedTime();
		// The title becomes the child's service name as well, so every child of one parent shares
		// the same name and hash.
		String title = "(SubTx)" + pctx.service_name;
		MessageStepX step = new MessageStepX();
		step.start_time = parentOffsetTime;
		step.title = title;
		// The description joins subName and the child id with '#'. For example, subName "worker"
		// and ctxid 12345 give "worker#12345".
		step.desc = subName + "#" + ctxid;
		step.setAttr("ctxid", new DecimalValue(ctxid));
		step.setAttr("offset", new DecimalValue(parentOffsetTime));
		// A separate key from ctxid. It is stored on the parent's step and as the child's
		// mcaller_stepId, which links the child record back to that step.
		long stepId = KeyGen.next();
		step.setAttr("stepId", new DecimalValue(stepId));
		
		// The step goes into the parent's profile before the child context exists, so the parent
		// carries it even if endChild is never called.
		pctx.profile.add(step);
		
		// 자식 TraceContext 생성
		TraceContext ctx = new TraceContext(ConfTrace._trace_collecting_mode);
		ctx.parent = pctx;
		ctx.thread = Thread.currentThread();
		ctx.txid = ctxid;
		
		// copy multi-transaction info from parent
		ctx.mtid = pctx.mtid;
		// The flag is set to true alongside copying the parent's mtid and mdepth.
		ctx.mtid_build_checked = true;
		ctx.mdepth = pctx.mdepth;
	
		ctx.service_name = title;
		ctx.service_hash = HashUtil.hash(ctx.service_name);
		
		ctx.mcaller_txid = pctx.txid;
		ctx.mcaller_stepId = stepId;

		// resource profile을 시작함
		if (conf.trace_cpu_endpoint_enabled) {
			ctx.start_cpu = SysJMX.getCurrentThreadCPU();
		}
		if (conf.trace_malloc_endpoint_enabled) {
			ctx.start_malloc = SysJMX.getCurrentThreadAllocBytes();
		}
		
		
		// request 시간을 계산을 시작
		ctx.resetStartTime(parentOffsetTime);
		
		// Both values are stored as decimal strings.
		ctx.extraFields().put("ParentTx", Long.toString(pctx.txid));
		ctx.extraFields().put("OffsetTime", Integer.toString(parentOffsetTime));

		return ctx;
	}
	
	/**
	 * A childTxId of 0 means a new id is generated. The stepId comes from the caller instead of
	 * from a new parent step. subName is used unchanged as the service name, and nothing is added
	 * to the parent's profile.
	 */
	public static TraceContext startSpringAsync(TraceContext pctx, String subName, long stepId, long childTxId) {
		if (pctx == null) return null;
		// 자식 txid 생성 (주어지지 않으면 새로 생성)
		long ctxid = childTxId;
		if (ctxid == 0) {
			ctxid = KeyGen.next();			
		}
		int parentOffsetTime = pctx.getElapsedTime();
	
		// 자식 TraceContext 생성
		TraceContext ctx = new TraceContext(ConfTrace._trace_collecting_mode);
		ctx.parent = pctx;
		ctx.thread = Thread.currentThread();
		ctx.txid = ctxid;
		
		// copy multi-transaction info from parent
		ctx.mtid = pctx.mtid;
		ctx.mtid_build_checked = true;
		ctx.mdepth = pctx.mdepth;
	
		ctx.service_name = subName;
		ctx.service_hash = HashUtil.hash(ctx.service_name);
		
		ctx.mcaller_txid = pctx.txid;
		ctx.mcaller_stepId = stepId;
		
		// resource profile을 시작함
		if (conf.trace_cpu_endpoint_enabled) {
			ctx.start_cpu = SysJMX.getCurrentThreadCPU();
		}
		if (conf.trace_malloc_endpoint_enabled) {
			ctx.start_malloc = SysJMX.getCurrentThreadAllocBytes();
		}
		
		
		// request 시간을 계산을 시작
		ctx.resetStartTime(parentOffsetTime);
		
		ctx.extraFields().put("ParentTx", Long.toString(pctx.txid));
		ctx.extraFields().put("OffsetTime", Integer.toString(parentOffsetTime));
		
		TraceContextManager.start(ctx);
		// Called after TraceContextManager.start has registered the context.
		checkTraceAsyncAnnotation(ctx);
		return ctx;
	}
	/**
	 * This can only turn the two flags off. When the configuration is enabled, the values already
	 * held by the new context are left as they are.
	 */
	private static void checkTraceAsyncAnnotation(TraceContext ctx) {
		if (!ConfTrace.trace_spring_async_annotation_activetx_list_enabled) {
			ctx.addActiveTxListEnabled = false;
		}
		if (!ConfTrace.trace_spring_async_annotation_activetx_counter_enabled) {
			ctx.addActiveTxCounterEnabled = false;
		}
	}
    static  Configure conf = Configure.getInstance();
	
	public static void attachChild(TraceContext ctx) {
		TraceContextManager.attach(ctx);
	}
	/**
	 * A null context is ignored.
	 */
	public static void endChild(TraceContext ctx, Throwable thr) {
		if (ctx != null) {
			endChildTx(ctx, thr);
		}
	}
	
	private static void endChildTx(TraceContext ctx, Throwable thr) {
		ProfilePack profile = buildProfile(ctx, thr);
		// The flag is true only when thr is the very TxTrace.REJECT instance, because the check
		// compares references. reset runs after sending, so the profile is complete before the
		// context is cleared.
		DataProfileAgent.sendChildProfile(ctx, profile, thr == TxTrace.REJECT);
		ctx.reset();
	}

	/**
	 * Closes the context and builds its profile; TxTrace ends a whole transaction the same way.
	 */
	static ProfilePack buildProfile(TraceContext ctx, Throwable thr) {
		// The context is closed before the end-of-transaction error stack is handled with thr. The
		// fields read below are taken after both steps.
		ctx.close();
		ctx.handleEndTxErrorStack(thr);

		// drop the recorded error when a different exception was set
		if (ConfTrace.trace_exception_overwrite_enabled && ctx.exception != null && ctx.error != null
				&& ctx.exception != ctx.error.exception) {
			// The comparison is by reference, so an error recorded for the same exception object
			// is kept.
			ctx.error = null;
		}

		// IMPORTANT: remove activeService before reset
		TraceContextManager.end(ctx.txid);
        // Registers the hash-to-name text for the service hash that is stored in tx.service.
        DataTextAgent.SERVICE.add(ctx.service_hash, ctx.service_name);
        
        ProfilePack profile = new ProfilePack();
        
       
        /* Tags */
        TxRecord tx = new TxRecord();
        tx.txid = ctx.txid;
         // When the option is off, the record carries only the service hash.
         if(ConfTrace.txtext_txname_enabled) {
         	tx.txName = ctx.service_name;
         }
     	tx.wclientId = ctx.wclientId;
    	tx.cipher = ParamSecurity.keyHash;
        tx.userAgent = ctx.userAgent;
         
         
        // mpack 정보를 transaction에 추가
        tx.mcaller_pcode = ctx.mcaller_pcode;
        tx.mcaller_okind = ctx.mcaller_okind;
        tx.mcaller_oid = ctx.mcaller_oid;
        tx.custid = ctx.custid;
        tx.mtid = ctx.mtid;
        tx.mdepth = ctx.mdepth;
        tx.mcaller = ctx.mcaller_txid;
        tx.mcallerStepId = ctx.mcaller_stepId;
        if (ConfTrace.trace_origin_url_enabled) {
        	 tx.originUrl = ctx.origin_url;
        }
        
        /* 종료시간 및 총 수행시간 */
        tx.endTime = ctx.endTime = DateUtil.currentTime(); 
        // endTime and elapsed are written to both the record and the context. A negative elapsed
        // is clamped to 0 in both.
        tx.elapsed = ctx.elapsed = ctx.getElapsedTime();
        if(tx.elapsed < 0) {
       	 	ctx.elapsed = 0;
       	 tx.elapsed = 0;
        }
        
        tx.service = ctx.service_hash;
        
        /* CPU time, Memory */
        if (ctx.start_cpu > 0) {
			// The CPU delta is narrowed to int, while the allocation delta keeps its full width.
			tx.cpuTime = (int) (SysJMX.getCurrentThreadCPU() - ctx.start_cpu);			
		}
		if (ctx.start_malloc > 0) {
			 tx.malloc = SysJMX.getCurrentThreadAllocBytes() - ctx.start_malloc;
		}
		
		/* SQL Count, Time / FetchTime, FetchCount */
		tx.sqlCount = ctx.sql_count;
        tx.sqlTime = ctx.sql_time;
        tx.sqlFetchCount = ctx.rs_count;
        tx.sqlFetchTime = (int) ctx.rs_time;
        tx.dbcTime = ctx.dbc_time;
        
        tx.methodCount = ctx.method_count;
        tx.methodTime = ctx.method_time;
                 
        /* Error */
        if (ctx.error != null){
             // A recorded error takes priority over every other source, and the chain below fills
             // at most one error. Its level is replaced by 10 when the hash of its class name
             // counts as a business exception.
             tx.error = ctx.error.txErrorCode;
             tx.errorLevel = ctx.error.level;
             
             if (TxTrace.isBizException(ctx.error.className.hashCode())) {
             	tx.errorLevel = 10;
             }
             TxTrace.errorMessageToTx(tx, ctx.error);
        } 
        else if(ctx.exception != null
           && !TxTrace.isIgnoreExceptionTx(ctx.exception, ctx.service_hash, ctx.service_name)) {
             // This branch runs only when the exception is not ignored for this service. The level
             // is 10 if the exception is a business exception, or if it is one together with the
             // status. Otherwise the level is 20 and an exception alert is raised.
             ErrorArg arg = new ErrorArg();
             arg.exception = ctx.exception;
             arg.message = ctx.exception.getMessage();
             arg.status = ctx.status;
             arg.setTraceCtx(ctx);
             tx.error = StatError.getInstance().addError(arg);
             if (!TxTrace.isBizException(ctx.exception)) {
	             
	            	 if (!TxTrace.isBizExceptionAndStatus(ctx.exception, ctx.status)) {
		            	 // Only this level-20 path calls ExceptionAlert.
		            	 tx.errorLevel = 20;
		            	 ExceptionAlert.getInstance().service(ctx, arg);
	            	 }
	            else {
	            	 tx.errorLevel = 10;
	            }
             }
             else {
            	 tx.errorLevel = 10;
             }
             TxTrace.errorMessageToTx(tx, arg);
        } 
        else if (ctx.unclosedConnMap != null && ctx.unclosedConnMap.size() > 0) {
			// connection leak detected
			ErrorArg arg = new ErrorArg();
			// Checked only when there is no error or reportable exception. Only the stack of the
			// first entry that entries() returns is reported, however many connections are still
			// open.
			arg.exception = VALVADEX_ERROR.connection_not_close;
			arg.message = VALVADEX_ERROR.connection_not_close.getMessage();
			arg.status = ctx.status;
			arg.setTraceCtx(ctx);
			
			IntKeyMap.IntKeyEntry<StackTraceElement[]> entry = ctx.unclosedConnMap.entries().nextElement();
			StackTraceElement[] stack = entry.getValue();
			tx.error = StatError.getInstance().addJdbcLeak(arg, stack);
			tx.errorLevel = 20;
			TxTrace.errorMessageToTx(tx, arg);
		} 
        else if (ctx.unclosedStmtMap != null && ctx.unclosedStmtMap.size() > 0) {
			// statement leak detected
			ErrorArg arg = new ErrorArg();
			// Checked only when no connection leak was found, so a single record never reports
			// both leak kinds.
			arg.exception = VALVADEX_ERROR.stmt_not_close;
			arg.message = VALVADEX_ERROR.stmt_not_close.getMessage();
			arg.status = ctx.status;
			arg.setTraceCtx(ctx);

			IntKeyMap.IntKeyEntry<StackTraceElement[]> entry = ctx.unclosedStmtMap.entries().nextElement();
			StackTraceElement[] stack = entry.getValue();
			tx.error = StatError.getInstance().addJdbcLeak(arg, stack);
			tx.errorLevel = 20;
			TxTrace.errorMessageToTx(tx, arg);
		}	
		else if (ctx.customLeak > 0) {
			// A positive customLeak count is reported without a stack trace, through addError
			// rather than addJdbcLeak.
			ErrorArg arg = new ErrorArg();
			arg.exception = VALVADEX_ERROR.custom_leak;
			arg.message = VALVADEX_ERROR.custom_leak.getMessage();
			arg.status = ctx.status;
			arg.setTraceCtx(ctx);
			tx.error = StatError.getInstance().addError(arg);
			tx.errorLevel = 20;
			TxTrace.errorMessageToTx(tx, arg);
		}
             
        tx.domain = ctx.http_host_hash;
        tx.referer = ctx.referer;
        tx.httpcCount = ctx.httpc_count;
        tx.httpcTime = ctx.httpc_time;
        
        // An IPv6 address goes into an extra text field and tx.ipaddr is not set. Otherwise
        // remoteIp is copied.
        if (ctx.remoteAddrIPv6) {
				ctx.setExtraField("RemoteIp6", new TextValue(ctx.remoteAddr));
		} else {
			tx.ipaddr = ctx.remoteIp;
		}
        tx.fields = ctx.fields;
        
       	// The thread fields use ctx.thread, which for child contexts is the thread that called the
       	// start method.
       	if (ConfTrace.trace_thread_id_enabled && ctx.thread != null) {
			ctx.setExtraField("threadId", new DecimalValue(ctx.thread.getId()));
		}

		if (ConfTrace.trace_thread_name_enabled && ctx.thread != null) {
			ctx.setExtraField("threadName", new TextValue(ctx.thread.getName()));
		}
       
        // The profile's time equals the record's endTime.
        profile.oid = SecurityMaster.getInstance().OID;
        profile.transaction = tx;
        profile.time = tx.endTime;
        return profile;
	}
}
