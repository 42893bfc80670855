/*
 * Takes snapshots of in-flight traced transactions from the contexts held by TraceContextManager.
 * getActiveTxList walks every live context and drops those that fail the elapsed-time,
 * application-context and per-context flag filters. For each one it keeps, it appends one value to
 * each of a set of parallel column lists, so index i across the columns describes one transaction.
 * getActiveTxDetail uses ctxToMap to build a keyed map for one transaction id, with thread state,
 * SQL or outbound HTTP details and a stack trace, while getCallStackOnly returns just the stack.
 * The list view writes CPU and allocation baselines back into the contexts, so later polls depend
 * on earlier ones.
 */
package valvadex.agent.control;

import java.util.Comparator;
import java.util.Enumeration;

import valvadex.agent.Configure;
import valvadex.agent.ParamSecurity;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.trace.sql.DBType;
import valvadex.lang.ThreadStateEnum;
import valvadex.lang.step.SqlStepX;
import valvadex.lang.value.BlobValue;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;
import valvadex.lang.value.Value;
import valvadex.util.CompareUtil;
import valvadex.util.DateUtil;
import valvadex.util.LongKeyLinkedMap;
import valvadex.util.StringUtil;
import valvadex.util.SysJMX;

public class ActiveTx {

	/**
	 * Shared configuration whose flags (origin URL naming, HTTP query output and its length limit)
	 * are read on each call.
	 */
	static Configure conf = Configure.getInstance();

	/**
	 * mintime is compared with getElapsedTime in the same unit. A maxcount of zero or less means
	 * no limit, and an empty or null appctx disables the application filter. The result is a map
	 * of equal-length lists, apart from http_query, which stays empty when that feature is off.
	 */
	public static MapValue getActiveTxList(int mintime, int maxcount, String appctx) {
		MapValue out = new MapValue();
		ListValue time = out.newList("time");
		ListValue tx_hash = out.newList("tx_hash");
		ListValue tx_name = out.newList("tx_name");
		ListValue txid = out.newList("txid");
		ListValue profile = out.newList("profile");
		ListValue ip = out.newList("ip");
		ListValue domain = out.newList("domain");
		ListValue userid = out.newList("userid");
		ListValue wclientId = out.newList("wclientId");
		ListValue elapsed = out.newList("elapsed");
		ListValue cputime = out.newList("cputime");
		ListValue malloc = out.newList("malloc");
		ListValue sqlCount = out.newList("sqlCount");
		ListValue sqlTime = out.newList("sqlTime");
		ListValue fetchCount = out.newList("fetchCount");
		ListValue fetchTime = out.newList("fetchTime");
		ListValue dbcTime = out.newList("dbcTime");
		ListValue httpcCount = out.newList("httpcCount");
		ListValue httpcTime = out.newList("httpcTime");
		ListValue threadId = out.newList("threadId");
		ListValue act_sql = out.newList("act_sql");
		ListValue act_httpc = out.newList("act_httpc");
		ListValue act_elapsed = out.newList("act_elapsed");
		ListValue act_target = out.newList("act_target");
		ListValue act_port = out.newList("act_port");
		ListValue act_status = out.newList("act_status");
		ListValue act_yellow_time = out.newList("act_yellow_time");
		ListValue act_red_time = out.newList("act_red_time");
		ListValue http_query = out.newList("http_query");

		long currentTime = DateUtil.currentTime();
		if (maxcount <= 0) {
			maxcount = Integer.MAX_VALUE;
		}
		Enumeration<TraceContext> en = null;
		// The sorted path is taken only when the cap exceeds the live count. Otherwise the
		// manager's own enumeration order is used and the first maxcount matching contexts are
		// taken.
		if (maxcount > TraceContextManager.size()) {
			LongKeyLinkedMap<TraceContext> m = TraceContextManager.getContextList();
			m.sortOut(new Comparator<LongKeyLinkedMap.LongKeyLinkedEntry<TraceContext>>() {
				public int compare(LongKeyLinkedMap.LongKeyLinkedEntry<TraceContext> o1,
						LongKeyLinkedMap.LongKeyLinkedEntry<TraceContext> o2) {
					// Longest-running first, because o2 is compared with o1. Ties go to the lower
					// txid, so elapsed values of 300 and 100 put the 300 entry first.
					int x = CompareUtil.compareTo(o2.getValue().currentElapsed, o1.getValue().currentElapsed);
					if (x != 0) {
						return x;
					}
					return CompareUtil.compareTo(o1.getValue().txid, o2.getValue().txid);
				}
			});
			en = m.values();
		} else {
			en = TraceContextManager.getContextEnumeration();
		}

		boolean hasAppCtx = StringUtil.isNotEmpty(appctx);
		while (en.hasMoreElements()) {
			TraceContext ctx = en.nextElement();
			if (ctx == null) {
				continue;
			}
			int respTime = ctx.getElapsedTime();
			// A context is skipped if it is younger than mintime, belongs to another application
			// context, or has opted out of this list.
			if (respTime < mintime || ((hasAppCtx) && (!appctx.equals(ctx.appctx)))
					|| ctx.addActiveTxListEnabled == false) {
				continue;
			}
			// Every column below gets exactly one value per accepted context, which keeps the
			// lists aligned by index. Skipping an add would shift all later rows.
			time.add(currentTime);
			tx_hash.add(ctx.service_hash);
			if (conf.actx_origin_url_enabled && ctx.origin_url != null) {
				tx_name.add(ctx.origin_url);
			} else
				tx_name.add(ctx.service_name);
			txid.add(ctx.txid);
			// The profile column carries the txid, and the userid column carries wclientId.
			profile.add(ctx.txid);
			ip.add(ctx.remoteIp);
			domain.add(ctx.http_host_hash);
			userid.add(ctx.wclientId);
			wclientId.add(ctx.wclientId);
			elapsed.add(respTime);
			// With no start_cpu, the first poll stores a baseline in start_cpu2 and reports 0.
			// Later polls report the growth since that poll. For example, a baseline of 500 and a
			// later reading of 800 gives 300. The value is cast to int. A context without a thread
			// reads as thread 0, which the JMX reader answers with 0.
			long tid = ctx.thread == null ? 0L : ctx.thread.getId();
			if (ctx.start_cpu > 0) {
				cputime.add((int) (SysJMX.getThreadCpuTime(tid) - ctx.start_cpu));
			} else {
				if (ctx.start_cpu2 == 0) {
					ctx.start_cpu2 = SysJMX.getThreadCpuTime(tid);
					cputime.add(0L);
				} else
					cputime.add((int) (SysJMX.getThreadCpuTime(tid) - ctx.start_cpu2));
			}
			// Allocated bytes follow the same baseline scheme as CPU time, but the difference is
			// kept as a long.
			if (ctx.start_malloc > 0) {
				malloc.add(SysJMX.getThreadAllocBytes(tid) - ctx.start_malloc);
			} else {
				if (ctx.start_malloc2 == 0) {
					ctx.start_malloc2 = SysJMX.getThreadAllocBytes(tid);
					malloc.add(0L);
				} else
					malloc.add(SysJMX.getThreadAllocBytes(tid) - ctx.start_malloc2);
			}
			sqlCount.add(ctx.sql_count);
			sqlTime.add(ctx.sql_time);
			fetchCount.add(ctx.rs_count);
			fetchTime.add(ctx.rs_time);
			dbcTime.add(ctx.dbc_time);
			httpcCount.add(ctx.httpc_count);
			httpcTime.add(ctx.httpc_time);
			threadId.add(tid);
			act_status.add(ctx.getActiveStatus());

			// A running SQL statement takes precedence over an outbound HTTP call, and the unused
			// column gets 0. For example, respTime 1200 with sql.start_time 900 gives act_elapsed
			// 300, and this value is not clamped at zero.
			SqlStepX sql = ctx.sql;
			if (sql != null) {
				act_sql.add(sql.hash);
				act_httpc.add(0L);
				act_elapsed.add(respTime - sql.start_time);
				act_target.add(sql.dbc);
				act_port.add(0L);
			} else {
				act_sql.add(0L);
				act_httpc.add(ctx.active_httpc_hash);
				// With no active HTTP call, the active elapsed time is reported as 0 rather than
				// respTime minus a stale start time.
				act_elapsed.add(ctx.active_httpc_hash == 0 ? 0L : respTime - ctx.httpc_stime);
				act_target.add(ctx.httpc_host_hash);
				act_port.add(ctx.httpc_port);
			}
			act_yellow_time.add(ctx.trace_active_transaction_yellow_time);
			act_red_time.add(ctx.trace_active_transaction_red_time);
			// Only here is a column filled conditionally, so its length is either zero or equal to
			// the others.
			if (conf.active_http_query_enabled) {
				http_query.add(StringUtil.limiting(ctx.http_query, conf.http_query_max_length));
			}
			// The check runs after the row is added, so the lists hold at most maxcount rows. A
			// maxcount of 1 stops right after the first match.
			if (time.size() >= maxcount) {
				break;
			}
		}

		return out;
	}

	/**
	 * An unknown txid yields an empty map rather than null.
	 */
	public static MapValue getActiveTxDetail(long txid) {
		MapValue out = new MapValue();
		TraceContext ctx = TraceContextManager.getContext(txid);
		if (ctx != null) {
			ctxToMap(out, ctx);
		}
		return out;
	}

	/**
	 * Fills the given map in place and returns it. Thread, HTTP and SQL keys appear only when the
	 * context has those values.
	 */
	static MapValue ctxToMap(MapValue out, TraceContext ctx) {
		out.put("time", DateUtil.now());
		out.put("tx_hash", ctx.service_hash);
		if (conf.actx_origin_url_enabled && ctx.origin_url != null) {
			out.put("tx_name", ctx.origin_url);
		} else
			out.put("tx_name", ctx.service_name);
		out.put("profile", ctx.txid);
		out.put("txid", ctx.txid);
		// IPv6 clients are reported by their full address string instead of remoteIp.
		if (ctx.remoteAddrIPv6) {
			out.put("ip", ctx.remoteAddr);
		} else
			out.put("ip", ctx.remoteIp);
		out.put("userid", ctx.wclientId);
		out.put("wclientId", ctx.wclientId);

		out.put("elapsed", ctx.getElapsedTime());
		// Unlike the list view, no baseline is stored here. Without a start value, the thread's
		// total is sent under a separate key. A context without a thread reads as thread 0.
		long tid = ctx.thread == null ? 0L : ctx.thread.getId();
		if (ctx.start_cpu > 0) {
			out.put("cputime", (int) (SysJMX.getThreadCpuTime(tid) - ctx.start_cpu));
		} else {
			out.put("cputime_thread", SysJMX.getThreadCpuTime(tid));
		}
		if (ctx.start_malloc > 0) {
			out.put("malloc", SysJMX.getThreadAllocBytes(tid) - ctx.start_malloc);
		} else {
			out.put("malloc_thread", SysJMX.getThreadAllocBytes(tid));
		}
		out.put("sqlCount", ctx.sql_count);
		out.put("sqlTime", ctx.sql_time);
		out.put("fetchCount", ctx.rs_count);
		out.put("fetchTime", ctx.rs_time);
		out.put("dbcTime", ctx.dbc_time);
		out.put("httpcCount", ctx.httpc_count);
		out.put("httpcTime", ctx.httpc_time);

		if (ctx.thread != null) {
			out.put("threadId", ctx.thread.getId());
			out.put("threadStateName", ctx.thread.getState().name());
			out.put("threadStat", ThreadStateEnum.getState(ctx.thread));
		}
		if (ctx.http_host != null) {
			out.put("httpHost", ctx.http_host);
		}
		if (ctx.http_content_type != null) {
			out.put("httpContentType", ctx.http_content_type);
		}
		if (ctx.http_url != null) {
			out.put("httpURL", ctx.http_url.toString());
		}

		out.put("act_status", ctx.getActiveStatus());

		SqlStepX sql = ctx.sql;
		if (sql != null) {
			if (sql.sid != 0) {
				// The database type comes from the context's sid and falls back to "none" when
				// that is null, while the sid value comes from the SQL step.
				String dbtype = ctx.sid == null ? "none" : DBType.getString(ctx.sid.dbtype);
				out.put("dbtype", dbtype);
				out.put("sid", sql.sid);
			}
			if (sql.serial != 0) {
				out.put("inst", sql.inst);
				out.put("serial", sql.serial);
			}
			out.put("act_dbc", sql.dbc);
			out.put("act_sql", sql.hash);
			if (sql.p1 != null) {
				out.put("act_sql_p1", new BlobValue(sql.p1));
			}
			if (sql.p2 != null) {
				out.put("act_sql_p2", new BlobValue(sql.p2));
			}
			// Clamped at zero, so a start time later than the current elapsed reading gives 0.
			int tm = ctx.getElapsedTime() - sql.start_time;
			out.put("act_elapsed", tm < 0 ? 0 : tm);

			out.put("act_sql_pcrc", ParamSecurity.keyHash);
		}
		// When both a SQL step and an HTTP call are active, this act_elapsed replaces the SQL one
		// written above.
		if (ctx.active_httpc_hash != 0) {
			out.put("act_httpc", ctx.active_httpc_hash);
			out.put("act_httpc_host", ctx.httpc_host);
			out.put("act_httpc_port", ctx.httpc_port);
			int tm = ctx.getElapsedTime() - ctx.httpc_stime;
			out.put("act_elapsed", tm < 0 ? 0 : tm);
		}

		out.put("method", ctx.http_method);
		if (ctx.mcaller_pcode != 0) {
			out.put("mcaller_pcode", ctx.mcaller_pcode);
			out.put("mcaller_oid", ctx.mcaller_oid);
		}

		if (ctx.mtid != 0) {
			out.put("mtid", ctx.mtid);
			out.put("mdepth", ctx.mdepth);
			out.put("mcaller", ctx.mcaller_txid);
			out.put("mcaller_step", ctx.mcaller_stepId);
		}
		out.put("act_yellow_time", ctx.trace_active_transaction_yellow_time);
		out.put("act_red_time", ctx.trace_active_transaction_red_time);

		// A stack is included only when it has more than one frame.
		StackTraceElement[] se = ctx.thread == null ? null : ctx.thread.getStackTrace();
		if (se != null && se.length > 1) {
			ListValue stack = new ListValue();
			for (int i = 0; i < se.length; i++) {
				stack.add(se[i].toString());
			}
			out.put("callstack", stack);
		}

		out.put("http_query", ctx.http_query);

		return out;
	}

	/**
	 * Returns null when the id is unknown, when the found context carries a different txid, when
	 * it has no thread, or when the stack has at most one frame.
	 */
	public static Value getCallStackOnly(long txid) {
		TraceContext ctx = TraceContextManager.getContext(txid);
		if (ctx != null) {
			if (ctx.txid == txid) {
				if (ctx.thread != null) {
					StackTraceElement[] se = ctx.thread.getStackTrace();
					if (se != null && se.length > 1) {
						ListValue stack = new ListValue();
						for (int i = 0; i < se.length; i++) {
							stack.add(se[i].toString());
						}
						return stack;
					}

				}
			}
		}
		return null;
	}

}
