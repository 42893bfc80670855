/*
 * Runs a thread started inside a transaction as that transaction's child. start records the
 * starter's context under the new Thread; run, on the new thread, removes it, starts and attaches
 * a child, and returns it as the handle end closes.
 */
package valvadex.agent.trace;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.TxChild;

/**
 * What the rewritten Thread calls: a thread started inside a transaction runs as its child.
 */
public class TraceThread {
	/**
	 * Weak keys let a Thread that is never run drop its entry.
	 */
	private static final Map<Thread, TraceContext> started = Collections
			.synchronizedMap(new WeakHashMap<Thread, TraceContext>());

	public static void start(Thread t) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx != null) {
			started.put(t, ctx);
		}
	}

	public static Object run(Thread t) {
		try {
			TraceContext parent = started.remove(t);
			// No child is made when the parent has closed or the thread already has a transaction.
			if (parent == null || parent.closed || TraceContextManager.getLocalContext() != null) {
				return null;
			}
			TraceContext ctx = TxChild.startChild(parent, t.getName());
			TxChild.attachChild(ctx);
			return ctx;
		} catch (Throwable e) {
			Logger.println("TraceThread", 10, e);
			return null;
		}
	}

	public static void end(Object ctx, Throwable thr) {
		try {
			TxChild.endChild((TraceContext) ctx, thr);
		} catch (Throwable e) {
			Logger.println("TraceThread", 10, e);
		}
	}
}
