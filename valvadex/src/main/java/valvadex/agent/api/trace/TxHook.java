package valvadex.agent.api.trace;

import java.util.Arrays;

import valvadex.agent.Logger;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.MessageStep;
import valvadex.util.HashUtil;
import valvadex.util.ThreadUtil;

/**
 * What the method, capture, exception and resource hooks call from the application's code; none
 * of it throws there.
 */
public class TxHook {
	private final TraceContext ctx;
	private final int hash;
	private final String name;
	/**
	 * Taken when begin creates the handle, so stat measures from the method's entry.
	 */
	private final long time = System.currentTimeMillis();

	private TxHook(TraceContext ctx, int hash, String name) {
		this.ctx = ctx;
		this.hash = hash;
		this.name = name;
	}

	/**
	 * The entry of a timed or watched method; null outside a transaction.
	 */
	public static Object begin(int hash, String name) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		return ctx == null ? null : new TxHook(ctx, hash, name);
	}

	/**
	 * A null handle is ignored and any failure is logged, never thrown. Elapsed is wall-clock
	 * milliseconds narrowed to int, e.g. begin at 1000 and stat at 1250 record 250.
	 */
	public static void stat(Object begin, Throwable thr) {
		try {
			if (begin != null) {
				TxHook h = (TxHook) begin;
				TxMethod.method(h.hash, h.name, thr, (int) (System.currentTimeMillis() - h.time));
			}
		} catch (Throwable t) {
			Logger.println("TxHook", 10, t);
		}
	}

	/**
	 * The exception goes to the transaction captured at begin, not to whatever context the thread
	 * holds now.
	 */
	public static void error(Object begin, Throwable thr) {
		if (begin != null) {
			((TxHook) begin).ctx.handleMethodErrorStack(thr);
		}
	}

	public static void log(String name) {
		try {
			TraceContext ctx = TraceContextManager.getLocalContext();
			// Outside a transaction only the name is logged, with no suffix.
			Logger.println("MethodLog", name + (ctx == null ? "" : " in " + ctx.service_name + " #" + ctx.txid));
		} catch (Throwable t) {
		}
	}

	public static void debug(String name) {
		try {
			// Failures here are ignored without being logged.
			String stack = ThreadUtil.getStackTrace(Thread.currentThread().getStackTrace(), 2);
			Logger.println("DebugMethod", name + "\n" + stack);
		} catch (Throwable t) {
		}
	}

	public static void arg(Object v, String name) {
		message("[ARG] " + name, v);
	}

	public static void ret(Object v, String name) {
		message("[RETURN] " + name, v);
	}

	public static void self(Object v, String name) {
		message("[THIS] " + name, v);
	}

	public static void fileOpen(Object file) {
		message("FILE OPEN", file);
	}

	/**
	 * A message step: the title is sent once as a text, the value as the step's own text.
	 */
	private static void message(String title, Object v) {
		try {
			TraceContext ctx = TraceContextManager.getLocalContext();
			if (ctx != null) {
				MessageStep m = new MessageStep();
				m.start_time = ctx.getElapsedTime();
				// The title's hash is the step key, so equal titles share one registered text.
				m.hash = HashUtil.hash(title);
				DataTextAgent.MESSAGE.add(m.hash, title);
				// Arrays are printed element by element. Other values go through String.valueOf,
				// so null becomes "null".
				m.desc = v instanceof Object[] ? Arrays.toString((Object[]) v) : String.valueOf(v);
				ctx.profile.add(m);
			}
		} catch (Throwable t) {
			Logger.println("TxHook", 10, t);
		}
	}

	public static void wclientId(Object v) {
		try {
			TraceContext ctx = TraceContextManager.getLocalContext();
			if (ctx != null && v != null) {
				// Numbers are used as they are. Anything else is reduced to a 64-bit hash of its
				// text.
				ctx.wclientId = v instanceof Number ? ((Number) v).longValue() : HashUtil.hash64(v.toString());
			}
		} catch (Throwable t) {
			Logger.println("TxHook", 10, t);
		}
	}

	public static void login(Object v) {
		try {
			TraceContext ctx = TraceContextManager.getLocalContext();
			if (ctx != null && v != null) {
				ctx.login = v.toString();
			}
		} catch (Throwable t) {
			Logger.println("TxHook", 10, t);
		}
	}

	/**
	 * An exception created or handled inside a transaction makes it end as an error.
	 */
	public static void exception(Object thr) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		// Values that are not Throwables, including null, are ignored.
		if (ctx != null && thr instanceof Throwable) {
			ctx.handleMethodErrorStack((Throwable) thr);
		}
	}

	/**
	 * A custom resource opened (+1) or closed (-1); above 0 at the end, the transaction reports a
	 * leak.
	 */
	public static void leak(int n) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx != null) {
			// n is added without limits, so the count can go below 0.
			ctx.customLeak += n;
		}
	}
}
