/*
 * Records method-level steps in the calling thread's trace context. start and startComponent push
 * an open MethodStepX onto ctx.profile and return a TxMethodCtx holding the context and step.
 * Passing that object to end or endComponent computes the elapsed time, pops the step and adds to
 * method_count and method_time. The method overloads and reactor instead add a finished step in
 * one call. Each step's hash is registered with its text in DataTextAgent.METHOD, and apart from
 * the auto-start path in start(int, String), nothing is recorded without a context.
 */
package valvadex.agent.api.trace;

import valvadex.agent.conf.ConfTrace;
import valvadex.agent.control.dyna.DynaBCIMethod;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.AutoServiceStartAnalyzer;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.MessageStep;
import valvadex.lang.step.MethodStepX;
import valvadex.util.HashUtil;
import valvadex.util.ThreadUtil;

public class TxMethod {
	
	/**
	 * Returns null when the thread has no active trace; end ignores null, so callers can pass the
	 * result straight back.
	 */
	public static TxMethodCtx start(String name) {
		TraceContext ctx = TraceContextManager.getLocalContext();
        if (ctx == null)
            return null;

        int hash = HashUtil.hash(name);
        DataTextAgent.METHOD.add(hash, name);

        MethodStepX step = new MethodStepX();
        step.start_time = ctx.getElapsedTime();
        step.hash = hash;
        ctx.profile.push(step);
        return new TxMethodCtx(ctx, step);
	}
	
	public static TxMethodCtx start(TraceContext ctx, int hash, String name) {
        if (ctx == null)
            return null;
        DataTextAgent.METHOD.add(hash, name);

        MethodStepX step = new MethodStepX();
        step.start_time = ctx.getElapsedTime();
        step.hash = hash;
        ctx.profile.push(step);
        return new TxMethodCtx(ctx, step);
	}
	
	/**
	 * With no trace running and DynaBCIMethod.isAutoTxStart set, this starts a new transaction
	 * named after the method instead of a step. The returned TxMethodCtx then has a null step,
	 * which tells end to close the whole transaction.
	 */
	public static TxMethodCtx start(int hash, String name) {
        TraceContext ctx = TraceContextManager.getLocalContext();
        if (ctx == null) {
        	if (DynaBCIMethod.isAutoTxStart) {
        		ctx = TxTrace.startTx(name);
        		if (ctx != null) {
        			if (DynaBCIMethod.isAutoTxBackstack) {
        				// The calling stack is saved to AutoServiceStartAnalyzer and attached as a
        				// TRANSACTION BACKSTACK message, showing where the auto-started
        				// transaction was entered.
        				String stack = ThreadUtil.getStackTrace(Thread.currentThread().getStackTrace(), 2);
        				AutoServiceStartAnalyzer.put(name, stack);
        				MessageStep m = new MessageStep();
        				m.hash = HashUtil.hash("TRANSACTION BACKSTACK");
        				DataTextAgent.MESSAGE.add(m.hash, "TRANSACTION BACKSTACK");
        				m.desc = stack; 
        				ctx.profile.add(m);
        			}
        			return new TxMethodCtx(ctx, null);
        		}
        	}
        	return null;
        }
            

        DataTextAgent.METHOD.add(hash, name);

        MethodStepX step = new MethodStepX();
        step.start_time = ctx.getElapsedTime();
        step.hash = hash;
        ctx.profile.push(step);
        return new TxMethodCtx(ctx, step);
	}
	
	/**
	 * A null step is the mark left by auto-start in start(int, String), so the transaction is
	 * ended and nothing is popped.
	 */
	public static void end(TxMethodCtx mctx, Throwable thr) {
        if (mctx != null) {
            if (mctx.step == null) {
                TxTrace.endTx(mctx.ctx, thr);
                return;
            }
            TraceContext ctx = mctx.ctx;
            MethodStepX step = mctx.step;
            
            ctx.handleMethodErrorStack(thr);
            
            // Elapsed is the difference of two context clock readings: a step started at 120 and
            // ended at 155 gets 35.
            step.elapsed = ctx.getElapsedTime() - step.start_time;
            ctx.profile.pop(step);
            ctx.method_count++;
            ctx.method_time += step.elapsed;
        }
	}

	public static int addMethodName(String hookMethodName) {
		int hash = HashUtil.hash(hookMethodName);
		DataTextAgent.METHOD.add(hash, hookMethodName);
		return hash;
	}
	
	public static int hash(String name) {
		return HashUtil.hash(name);
	}
	
	/**
	 * Every call counts toward method_count, but steps stop being added once reactor_exec_count
	 * reaches ConfTrace.trace_reactor_count. With a limit of 3, the fourth call only raises the
	 * count. The step carries no elapsed time, and method_time is untouched.
	 */
	public static void reactor(String className, int hash, String desc) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null)
			return;
		ctx.method_count++;
		//reactor Limit
		if(ctx.reactor_exec_count >= ConfTrace.trace_reactor_count)
			return;
		
		ctx.reactor_exec_count++;
		MethodStepX step = new MethodStepX();
		step.start_time = ctx.getElapsedTime();
		step.hash = hash;
        ctx.profile.add(step);
		
		DataTextAgent.METHOD.add(step.hash, desc);
	}
	
	/**
	 * Adds an already finished step using the caller's elapsed value; start_time is taken at this
	 * call, not when the measured method began.
	 */
	public static void method(int hash, String desc, Throwable thr, int elapsed) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null)
			return;
		
		if (thr != null) {
			ctx.handleMethodErrorStack(thr);
		}
		
		MethodStepX step = new MethodStepX();
		step.start_time = ctx.getElapsedTime();
		step.hash = hash;
		step.elapsed = elapsed;
		DataTextAgent.METHOD.add(step.hash, desc);
		ctx.profile.add(step);

		ctx.method_count++;
		ctx.method_time += step.elapsed;
	}

	public static void method(String desc, Throwable thr, int elapsed) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null)
			return;
		
		if (thr != null) {
			ctx.handleMethodErrorStack(thr);
		}
		
		MethodStepX step = new MethodStepX();
		step.start_time = ctx.getElapsedTime();
		step.hash = HashUtil.hash(desc);
		step.elapsed = elapsed;
		DataTextAgent.METHOD.add(step.hash, desc);
		ctx.profile.add(step);

		ctx.method_count++;
		ctx.method_time += step.elapsed;
	}

	/**
	 * Records the step only; method_count and method_time are not changed here, unlike the other
	 * method overloads.
	 */
	public static void method(TraceContext ctx, String desc, Throwable thr, int elapsed) {
		if (ctx == null)
			return;
		
		if (thr != null) {
			ctx.handleMethodErrorStack(thr);
		}
		
		MethodStepX step = new MethodStepX();
		step.start_time = ctx.getElapsedTime();
		step.hash = HashUtil.hash(desc);
		step.elapsed = elapsed;
		DataTextAgent.METHOD.add(step.hash, desc);
		ctx.profile.add(step);
	}

	/**
	 * elapsed is stored as the step's elapsed time and added to method_time.
	 */
	public static void method(TraceContext ctx, String desc, int elapsed) {
		if (ctx == null)
			return;
		
		MethodStepX step = new MethodStepX();
		step.start_time = ctx.getElapsedTime();
		step.hash = HashUtil.hash(desc);
		step.elapsed = elapsed;
		DataTextAgent.METHOD.add(step.hash, desc);
		ctx.profile.add(step);

		ctx.method_count++;
		ctx.method_time += step.elapsed;
	}
	public static void method(TraceContext ctx, int hash, String desc, int elapsed) {
		if (ctx == null)
			return;
		
		MethodStepX step = new MethodStepX();
		step.start_time = ctx.getElapsedTime();
		step.hash = hash;
		step.elapsed = elapsed;
		DataTextAgent.METHOD.add(step.hash, desc);
		ctx.profile.add(step);

		ctx.method_count++;
		ctx.method_time += step.elapsed;
	}

	/**
	 * Never auto-starts a transaction, so a non-null result always carries a step, which
	 * endComponent depends on when it reads step fields.
	 */
	public static TxMethodCtx startComponent(int hash, String component) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null)
			return null;
		
		DataTextAgent.METHOD.add(hash, component);
		
		MethodStepX step = new MethodStepX();
		step.start_time = ctx.getElapsedTime();
		step.hash = hash;
		step.component = component;
		ctx.profile.push(step);
		return new TxMethodCtx(ctx, step);
	}

	public static void endComponent(TxMethodCtx mctx, Throwable thr) {
        if (mctx != null) {
            TraceContext ctx = mctx.ctx;
            MethodStepX step = mctx.step;
            
            // The throwable's toString text is stored on the step before the error stack is
            // handled.
            if (thr != null) {
            	step.exception = thr.toString();
    			ctx.handleMethodErrorStack(thr);
    		}
            step.elapsed = ctx.getElapsedTime() - step.start_time;
            ctx.profile.pop(step);
            ctx.method_count++;
            ctx.method_time += step.elapsed;
        }
	}

}
