package valvadex.agent.trace;

import valvadex.agent.SecurityMaster;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.proxy.HttpCtx;
import valvadex.agent.stat.ErrorArg;
import valvadex.lang.step.SqlStepX;
import valvadex.lang.value.MapValue;
import valvadex.lang.value.Value;
import valvadex.util.IntKeyMap;
import valvadex.util.KeyGen;

/**
 * One transaction: what it is, where it came from, what it has done so far and its profile.
 */
public class TraceContext {

	public TraceContext(int collecting_mode) {
		this.profile = new ProfileCollector(this);
		this.startTime = System.currentTimeMillis();
		// The thresholds are copied at start, so a config change only affects transactions started
		// afterwards.
		this.trace_active_transaction_yellow_time = ConfTrace.trace_active_transaction_yellow_time;
		this.trace_active_transaction_red_time = ConfTrace.trace_active_transaction_red_time;
	}

	public TraceContext parent;
	public Thread thread;
	public long txid;
	public boolean closed;
	private long startTime;
	public long endTime;
	public int elapsed;
	public long currentElapsed;
	public ProfileCollector profile;
	/**
	 * The number of pushed steps not yet popped. ProfileCollector keeps it.
	 */
	public int profileActive;

	public String service_name;
	public int service_hash;
	public String origin_url;
	public String appctx;
	public int status;
	public HttpCtx.Response http_response;
	public String http_url;
	public String http_method;
	public String http_query;
	public String http_host;
	public int http_host_hash;
	public String http_content_type;
	public int remoteIp;
	public String remoteAddr;
	public boolean remoteAddrIPv6;
	public int userAgent;
	public int referer;
	public String login;
	public String custid;
	public long wclientId;
	public MapValue fields;

	public ErrorArg error;
	public Throwable exception;

	public long start_cpu, start_cpu2;
	public long start_malloc, start_malloc2;

	public int method_count;
	public int method_time;
	public int reactor_exec_count;

	public SqlStepX sql;
	public int sql_count;
	public int sql_time;
	public int rs_count;
	public long rs_time;
	public int dbc_time;
	public boolean db_opening;
	public DbSid sid;
	/**
	 * Null until first used, and set back to null by reset.
	 */
	public IntKeyMap<StackTraceElement[]> unclosedConnMap;
	public IntKeyMap<StackTraceElement[]> unclosedStmtMap;
	public int customLeak;

	public int httpc_count;
	public int httpc_time;
	public String httpc_url;
	public String httpc_host;
	public int httpc_host_hash;
	public int httpc_port;
	public int httpc_stime;
	public long httpc_stepId;
	public int active_httpc_hash;
	public boolean socket_connecting;

	/**
	 * 0 means no multi-transaction id. buildMtid and transfer test for that.
	 */
	public long mtid;
	public int mdepth;
	/**
	 * Set by buildMtid, so the id is decided at most once per transaction.
	 */
	public boolean mtid_build_checked;
	public long mcaller_txid;
	public long mcaller_stepId;
	public long mcaller_pcode;
	public int mcaller_okind;
	public int mcaller_oid;
	public String mcaller_spec;
	public int mcaller_url_hash;

	public boolean addActiveTxListEnabled = true;
	public boolean addActiveTxCounterEnabled = true;
	public boolean addMeterServiceEnabled = true;
	public boolean thread_auto_killed;
	public int trace_active_transaction_yellow_time;
	public int trace_active_transaction_red_time;

	/**
	 * The database session of the statement in progress, when the driver tells it.
	 */
	public static class DbSid {
		public int dbtype;
	}

	/**
	 * Milliseconds since the start, on this context's own clock.
	 */
	public int getElapsedTime() {
		// Cast to int, so the value wraps after 2^31 ms, about 24.8 days.
		return (int) (System.currentTimeMillis() - startTime);
	}

	/**
	 * Restarts the clock so that it reads offset now, as a child started offset ms into its
	 * parent.
	 */
	public void resetStartTime(int offset) {
		// For example, an offset of 150 makes getElapsedTime return 150 right away.
		startTime = System.currentTimeMillis() - offset;
	}

	public void close() {
		closed = true;
	}

	/**
	 * Drops what the ended transaction held, so nothing keeps it alive after it is sent.
	 */
	public void reset() {
		// A fresh collector rather than null, so a late add or getSteps on this context still
		// works.
		profile = new ProfileCollector(this);
		sql = null;
		unclosedConnMap = null;
		unclosedStmtMap = null;
		http_response = null;
		parent = null;
	}

	/**
	 * An exception leaving a method is kept when the transaction has none yet.
	 */
	public void handleMethodErrorStack(Throwable thr) {
		if (thr != null && exception == null) {
			exception = thr;
		}
	}

	/**
	 * The exception that ends the transaction wins over one a method left earlier.
	 */
	public void handleEndTxErrorStack(Throwable thr) {
		if (thr != null) {
			exception = thr;
		}
	}

	public MapValue extraFields() {
		if (fields == null) {
			fields = new MapValue();
		}
		return fields;
	}

	public void setExtraField(String key, Value value) {
		extraFields().put(key, value);
	}

	/**
	 * 0 running, 1 in SQL, 2 in an HTTP call, 3 opening a DB connection, 4 connecting a socket.
	 */
	public int getActiveStatus() {
		// The order sets the priority when several hold. SQL is reported over an HTTP call, and an
		// HTTP call over opening a connection.
		if (sql != null) {
			return 1;
		}
		if (active_httpc_hash != 0) {
			return 2;
		}
		if (db_opening) {
			return 3;
		}
		return socket_connecting ? 4 : 0;
	}

	public static boolean isNullOrClosed(TraceContext ctx) {
		return ctx == null || ctx.closed;
	}

	public static long getNextCallerStepId() {
		return KeyGen.next();
	}

	private static String poid;

	/**
	 * This agent as a callee sees it: pcode, okind and oid.
	 */
	public static String transferPOID() {
		// Built once and cached. Call updatePOID to rebuild it after pcode, okind or oid change.
		if (poid == null) {
			updatePOID();
		}
		return poid;
	}

	public static void updatePOID() {
		SecurityMaster secu = SecurityMaster.getInstance();
		// Three comma-separated parts, which MTraceHelper.setCaller splits as pcode, okind and
		// oid.
		poid = secu.PCODE + "," + valvadex.agent.Configure.getInstance().OKIND + "," + secu.OID;
	}

	/**
	 * The multi-transaction id, the callee's depth, this transaction and the calling step.
	 */
	public String transferMTID_CALLERTX(long stepId) {
		// Four parts, matching setCaller's split. The depth is mdepth + 1, so the callee reads its
		// own depth.
		return mtid + "," + (mdepth + 1) + "," + txid + "," + stepId;
	}

	public String transferSPEC_URL1() {
		// Two parts, as setCaller expects for the spec header.
		return ConfMTrace.mtrace_spec + "," + service_hash;
	}

	/**
	 * A W3C traceparent: the multi-transaction id as trace id, the calling step as parent id.
	 */
	public String transferMTID_TRACEPARENT(long stepId) {
		// The trace id is 32 hex digits: sixteen zeros, then mtid in sixteen. The parent id is
		// stepId in sixteen. Flags 01 mark the trace as sampled.
		return String.format("00-0000000000000000%016x-%016x-01", mtid, stepId);
	}
}
