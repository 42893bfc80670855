package valvadex.agent.trace;

import java.util.Enumeration;

import valvadex.util.LongKeyLinkedMap;

/**
 * The current transaction of each thread, and the table of live transactions by txid.
 */
public class TraceContextManager {
	private static final ThreadLocal<TraceContext> local = new ThreadLocal<TraceContext>();
	private static final LongKeyLinkedMap<TraceContext> entries = new LongKeyLinkedMap<TraceContext>(1001, 1.0f);

	public static TraceContext getLocalContext() {
		return local.get();
	}

	public static TraceContext getContext(long txid) {
		return entries.get(txid);
	}

	public static void start(TraceContext ctx) {
		local.set(ctx);
		// A second context with the same txid replaces the first in the table.
		entries.put(ctx.txid, ctx);
	}

	/**
	 * Makes ctx the current transaction of this thread, as when a child carries on elsewhere.
	 */
	public static void attach(TraceContext ctx) {
		start(ctx);
	}

	public static void end(long txid) {
		TraceContext ctx = entries.remove(txid);
		TraceContext cur = local.get();
		// Clears this thread only when its current context is the one ended, matched by object or
		// by txid. Another transaction on this thread stays.
		if (cur != null && (cur == ctx || cur.txid == txid)) {
			local.remove();
		}
	}

	/**
	 * Drops a context that ended on another thread from the table only.
	 */
	public static void endAsync(long txid) {
		entries.remove(txid);
	}

	public static int size() {
		return entries.size();
	}

	/**
	 * A copy of the table, which the caller may reorder.
	 */
	public static LongKeyLinkedMap<TraceContext> getContextList() {
		LongKeyLinkedMap<TraceContext> copy = new LongKeyLinkedMap<TraceContext>(entries.size() + 1, 1.0f);
		Enumeration<LongKeyLinkedMap.LongKeyLinkedEntry<TraceContext>> en = entries.entries();
		while (en.hasMoreElements()) {
			LongKeyLinkedMap.LongKeyLinkedEntry<TraceContext> e = en.nextElement();
			// The copy holds the same context objects, so currentElapsed is also set on the live
			// contexts.
			e.getValue().currentElapsed = e.getValue().getElapsedTime();
			copy.put(e.getKey(), e.getValue());
		}
		return copy;
	}

	public static Enumeration<TraceContext> getContextEnumeration() {
		return entries.values();
	}
}
