package valvadex.agent.trace;

import java.util.concurrent.ThreadLocalRandom;

import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.proxy.HttpCtx;
import valvadex.util.CastUtil;
import valvadex.util.KeyGen;

/**
 * The multi-transaction side of a transaction's start: the caller it came from, read from the
 * headers a traced caller adds, and its own multi-transaction id.
 */
public class MTraceHelper {
	/**
	 * The percentage of new transactions that get a multi-transaction id: all of them, or with
	 * mtrace_auto_tps set, about that many a second.
	 */
	public static int mtrace_auto_rate = 100;

	public static void updateMtraceAutoRate(float tps) {
		int max = ConfMTrace.mtrace_auto_tps;
		// For example, a max of 50 at 200 tps gives 100*50/200 = 25, so about one in four, or
		// roughly 50 a second. A max of 0 or less means no limit.
		mtrace_auto_rate = max <= 0 || tps <= max ? 100 : (int) (100 * max / tps);
	}

	/**
	 * Takes the caller's ids from the request headers, then builds an id for a transaction that
	 * has none, once.
	 */
	public static void setCaller(TraceContext ctx, HttpCtx.Request req) {
		// A header with the wrong number of comma-separated parts is ignored as a whole.
		String[] poid = split(req.getHeader(ConfMTrace._trace_mtrace_poid_key), 3);
		if (poid != null) {
			ctx.mcaller_pcode = CastUtil.clong(poid[0]);
			ctx.mcaller_okind = CastUtil.cint(poid[1]);
			ctx.mcaller_oid = CastUtil.cint(poid[2]);
		}
		String[] caller = split(req.getHeader(ConfMTrace._trace_mtrace_caller_key), 4);
		if (caller != null) {
			ctx.mtid = CastUtil.clong(caller[0]);
			ctx.mdepth = CastUtil.cint(caller[1]);
			ctx.mcaller_txid = CastUtil.clong(caller[2]);
			ctx.mcaller_stepId = CastUtil.clong(caller[3]);
		}
		String[] spec = split(req.getHeader(ConfMTrace._trace_mtrace_spec_key1), 2);
		if (spec != null) {
			ctx.mcaller_spec = spec[0];
			ctx.mcaller_url_hash = CastUtil.cint(spec[1]);
		}
		// Runs after the caller header, so an mtid the caller sent is kept and no new one is made.
		buildMtid(ctx);
	}

	public static void buildMtid(TraceContext ctx) {
		if (ctx.mtid_build_checked) {
			return;
		}
		ctx.mtid_build_checked = true;
		// nextInt(100) gives 0..99, so a rate of 100 always passes and a rate of 0 never does.
		if (ctx.mtid == 0 && ConfMTrace.mtrace_enabled && ThreadLocalRandom.current().nextInt(100) < mtrace_auto_rate) {
			ctx.mtid = KeyGen.next();
		}
	}

	private static String[] split(String header, int parts) {
		if (header == null) {
			return null;
		}
		// The -1 limit keeps empty trailing parts, so "1,2," counts as three parts, not two.
		String[] s = header.split(",", -1);
		return s.length == parts ? s : null;
	}
}
