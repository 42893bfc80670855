package valvadex.agent.trace.sql;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.WeakHashMap;

import valvadex.agent.Logger;
import valvadex.agent.ParamSecurity;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.counter.meter.MeterSQL;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.proxy.ISqlTrace;
import valvadex.agent.proxy.SqlTraceFactory;
import valvadex.agent.stat.ErrorArg;
import valvadex.agent.stat.StatError;
import valvadex.agent.stat.StatSql;
import valvadex.agent.trace.ConPool;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.trace.exception.ExceptionAlert;
import valvadex.lang.pack.TimeCount;
import valvadex.lang.step.DbcOpenStep;
import valvadex.lang.step.ResultSetStep;
import valvadex.lang.step.SqlStepX;
import valvadex.lang.step.Step;
import valvadex.util.HashUtil;
import valvadex.util.IntKeyMap;

/**
 * What the JDBC hooks call: statements as SQL steps with their text and masked parameters, the
 * rows read from the result sets they return, and connection opens as steps with their URL,
 * watched until closed. Outside a transaction nothing is recorded; nothing here throws into the
 * application.
 */
public class TraceSQL {
	/**
	 * Gives a failure's SQL error code, and a connection's URL when no URL was passed in.
	 */
	public static ISqlTrace isql = SqlTraceFactory.java8;

	// statement -> Prep, result set -> ResultSetStep, connection or data source -> URL hash; weak,
	// so the driver's objects go when the application drops them
	private static final Map<Object, Object> objs = Collections.synchronizedMap(new WeakHashMap<Object, Object>());

	/**
	 * What a start hands to its end.
	 */
	static class Call {
		final TraceContext ctx;
		final Step step;
		final String text;
		final Object src;

		Call(TraceContext ctx, Step step, String text, Object src) {
			this.ctx = ctx;
			this.step = step;
			this.text = text;
			this.src = src;
		}
	}

	/**
	 * A statement's SQL, connection URL hash and parameters set so far.
	 */
	static class Prep {
		String sql;
		int dbc;
		ArrayList<String> params = new ArrayList<String>();

		void set(Object key, Object v) {
			// Only text, numbers, booleans and dates show their value. Any other object shows its
			// class's simple name, so a byte[] shows as "byte[]".
			String s = v == null ? "null" : v instanceof String ? "'" + v + "'"
					: v instanceof Number || v instanceof Boolean || v instanceof Date ? v.toString()
							: v.getClass().getSimpleName();
			if (key instanceof Integer) {
				// Index keys start at 1, as in JDBC. Key 3 fills slot 2 and pads slots 0 and 1
				// with null until they are set.
				int i = (Integer) key - 1;
				while (params.size() <= i)
					params.add(null);
				params.set(i, s);
			} else {
				// Named keys are appended in call order, so a name set twice appears twice.
				params.add(key + "=" + s);
			}
		}
	}

	/**
	 * A statement begins; sql null means the text it was prepared with.
	 */
	public static Object start(Object stmt, String sql) {
		try {
			TraceContext ctx = TraceContextManager.getLocalContext();
			// a statement run inside another (a pool's wrapper calling the driver's) is the same one
			if (ctx == null || ctx.closed || ctx.sql != null)
				return null;
			Prep p = (Prep) objs.get(stmt);
			// With no SQL passed and no prepared text known, the statement is not traced at all.
			if (sql == null && (p == null || (sql = p.sql) == null))
				return null;
			SqlStepX step = new SqlStepX();
			step.start_time = ctx.getElapsedTime();
			step.hash = HashUtil.hash(sql);
			// The step keeps only the hash; the text is registered under it.
			DataTextAgent.SQL.add(step.hash, sql);
			if (p != null) {
				step.dbc = p.dbc;
				if (ConfTrace.trace_sql_param_enabled && p.params.size() > 0)
					step.p1 = ParamSecurity.mask(String.join(",", p.params));
			}
			// ctx.sql stays set until end clears it, and that is what turns nested starts away.
			ctx.sql = step;
			ctx.profile.push(step);
			return new Call(ctx, step, sql, stmt);
		} catch (Throwable t) {
			Logger.println("SQL-START", 10, t);
			return null;
		}
	}

	/**
	 * A connection opening: from a driver with its URL, or from a data source (url null).
	 */
	public static Object dbcOpen(Object src, String url) {
		try {
			TraceContext ctx = TraceContextManager.getLocalContext();
			// a pool's open calling the driver's is one open
			if (ctx == null || ctx.closed || ctx.db_opening)
				return null;
			DbcOpenStep step = new DbcOpenStep();
			step.start_time = ctx.getElapsedTime();
			ctx.db_opening = true;
			ctx.profile.push(step);
			return new Call(ctx, step, url, src);
		} catch (Throwable t) {
			Logger.println("SQL-DBC", 10, t);
			return null;
		}
	}

	/**
	 * A pool's getConnection: the pool is kept for the pool counters, in a transaction or not.
	 */
	public static Object pool(Object pool, String key) {
		try {
			ConPool.add(key, pool);
		} catch (Throwable t) {
			Logger.println("SQL-POOL", 10, t);
		}
		return dbcOpen(pool, null);
	}

	/**
	 * The end of a start or dbcOpen; ret is the result set or connection returned, else null.
	 */
	public static void end(Object ret, Object h, Throwable thr) {
		// A null handle means start or dbcOpen traced nothing, so there is nothing to close.
		if (h == null)
			return;
		try {
			Call c = (Call) h;
			TraceContext ctx = c.ctx;
			Step s = c.step;
			// The elapsed time is fixed before the error is recorded, so the error handling is not
			// timed as part of the call.
			s.elapsed = ctx.getElapsedTime() - s.start_time;
			ctx.profile.pop(s);
			if (s instanceof SqlStepX) {
				SqlStepX q = (SqlStepX) s;
				// Clearing this lets the next statement in the transaction be traced.
				ctx.sql = null;
				ctx.sql_count++;
				ctx.sql_time += s.elapsed;
				// An error code of 0 means the call succeeded.
				q.error = thr == null ? 0 : error(ctx, thr, c.text);
				MeterSQL.getInstance().add(q.dbc, s.elapsed, q.error != 0);
				TimeCount tc = StatSql.getInstance().getService(ctx.service_hash, q.hash, q.dbc);
				if (tc != null) {
					tc.count++;
					tc.time += s.elapsed;
					if (q.error != 0)
						tc.error++;
				}
				if (ret != null) {
					// rows are counted from here, as the application reads them
					ResultSetStep r = new ResultSetStep();
					r.start_time = ctx.getElapsedTime();
					// The step is added rather than pushed: it stays open while later steps are
					// recorded, and next updates it.
					ctx.profile.add(r);
					objs.put(ret, r);
				}
			} else {
				DbcOpenStep d = (DbcOpenStep) s;
				// Cleared first, so the next open is traced even if the rest of this method
				// throws.
				ctx.db_opening = false;
				ctx.dbc_time += s.elapsed;
				d.error = thr == null ? 0 : error(ctx, thr, c.text);
				if (ret == null) {
					// A failed open has no connection to ask, so the hash comes from the given URL
					// alone. A null URL registers no text.
					d.hash = url(c.text);
					return;
				}
				// a data source's URL is read from its first connection and kept
				Object known = c.text == null ? objs.get(c.src) : null;
				// The data source's hash is stored under the new connection, so dbc finds it and
				// does not ask the driver. Only the first connection from a source leads to a
				// getUrl call.
				if (known != null)
					objs.put(ret, known);
				d.hash = dbc(ret, c.text);
				if (c.text == null)
					objs.put(c.src, d.hash);
				if (ConfTrace.trace_connection_leak_enabled)
					ctx.unclosedConnMap = watch(ctx.unclosedConnMap, ret);
			}
		} catch (Throwable t) {
			Logger.println("SQL-END", 10, t);
		}
	}

	/**
	 * Counted as the transaction's error and alerted; the error code for the step.
	 */
	private static long error(TraceContext ctx, Throwable thr, String text) throws Exception {
		ErrorArg arg = new ErrorArg();
		arg.exception = thr;
		arg.message = thr.getMessage();
		arg.sqlErrorCode = isql.getErrorCode(thr);
		arg.setTraceCtx(ctx);
		long code = StatError.getInstance().addError(arg);
		// Only the first error becomes the transaction's error. Later errors are still counted and
		// alerted.
		if (ctx.error == null)
			ctx.error = arg;
		ExceptionAlert.getInstance().jdbc(ctx, text, arg);
		return code;
	}

	private static int url(String url) {
		int h = HashUtil.hash(url);
		if (url != null)
			DataTextAgent.dbc(h, url);
		return h;
	}

	/**
	 * The URL hash of a connection, asked of the connection once when not given.
	 */
	private static int dbc(Object conn, String url) throws Exception {
		Integer h = (Integer) objs.get(conn);
		if (h == null) {
			// the driver may run SQL of its own while it answers
			objs.put(conn, 0);
			objs.put(conn, h = url(url != null ? url : isql.getUrl(conn)));
		}
		return h;
	}

	private static IntKeyMap<StackTraceElement[]> watch(IntKeyMap<StackTraceElement[]> m, Object o) {
		if (m == null)
			m = new IntKeyMap<StackTraceElement[]>();
		// The stack of the opening call is kept so an unclosed object can be reported with where
		// it was made.
		m.put(System.identityHashCode(o), new Throwable().getStackTrace());
		return m;
	}

	/**
	 * A statement made by a connection, with the SQL it is prepared with (null for a plain one).
	 */
	public static void prepare(Object conn, Object stmt, String sql) {
		try {
			TraceContext ctx = TraceContextManager.getLocalContext();
			// Statements are recorded even in a closed transaction, but start ignores them there.
			if (ctx == null || stmt == null)
				return;
			Prep p = new Prep();
			p.sql = sql;
			p.dbc = dbc(conn, null);
			objs.put(stmt, p);
			if (ConfTrace.trace_statement_leak_enabled)
				ctx.unclosedStmtMap = watch(ctx.unclosedStmtMap, stmt);
		} catch (Throwable t) {
			Logger.println("SQL-PREPARE", 10, t);
		}
	}

	/**
	 * A parameter set, by index or (callable statements) by name.
	 */
	public static void param(Object stmt, Object key, Object value) {
		try {
			if (ConfTrace.trace_sql_param_enabled && TraceContextManager.getLocalContext() != null) {
				Prep p = (Prep) objs.get(stmt);
				if (p != null)
					p.set(key, value);
			}
		} catch (Throwable t) {
			Logger.println("SQL-PARAM", 10, t);
		}
	}

	/**
	 * ResultSet.next returned more: a row fetched, or the end of the rows.
	 */
	public static boolean next(Object rs, boolean more) {
		try {
			TraceContext ctx = TraceContextManager.getLocalContext();
			// Only result sets that end registered are tracked. Any other rs is passed through
			// untouched.
			ResultSetStep r = ctx == null ? null : (ResultSetStep) objs.get(rs);
			if (r != null) {
				int now = ctx.getElapsedTime() - r.start_time;
				// Only the new time since the last call is added. With elapsed 30 and now 50,
				// rs_time grows by 20 and elapsed becomes 50.
				ctx.rs_time += now - r.elapsed;
				r.elapsed = now;
				if (more) {
					r.fetch++;
					ctx.rs_count++;
				} else {
					// Once the rows run out the set is forgotten, so further next calls add
					// nothing.
					objs.remove(rs);
				}
			}
		} catch (Throwable t) {
			Logger.println("SQL-NEXT", 10, t);
		}
		// The driver's answer is handed back unchanged, even when tracing fails.
		return more;
	}

	/**
	 * A connection or statement closed is no longer a leak.
	 */
	public static void close(Object o) {
		try {
			TraceContext ctx = TraceContextManager.getLocalContext();
			if (ctx != null) {
				// This is the same key watch used, so one identity hash clears both maps.
				int k = System.identityHashCode(o);
				if (ctx.unclosedConnMap != null)
					ctx.unclosedConnMap.remove(k);
				if (ctx.unclosedStmtMap != null)
					ctx.unclosedStmtMap.remove(k);
			}
		} catch (Throwable t) {
			Logger.println("SQL-CLOSE", 10, t);
		}
	}
}
