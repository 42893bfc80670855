/*
 * Caller threads report service, outbound HTTP and JDBC errors here, and each enabled kind is
 * queued as an Item in a bounded buffer. One daemon worker takes items and hands each one by mode
 * to DoService, DoHttpCall or DoJdbc. The HTTP reporters copy the current call's fields from the
 * TraceContext into a CurHttpCall when they are called, so the worker reads values from that
 * moment. Each kind can be switched off in Configure.
 */
package valvadex.agent.trace.exception;

import valvadex.agent.Configure;
import valvadex.agent.stat.ErrorArg;
import valvadex.agent.trace.TraceContext;
import valvadex.util.RequestQueue;

public class ExceptionAlert extends Thread {

	public final static int M_SERVICE = 1;
	public final static int M_HTTPC = 2;
	public final static int M_JDBC = 3;

	private static ExceptionAlert instance;

	/**
	 * Synchronized so that the first call creates and starts exactly one worker thread.
	 */
	public static synchronized ExceptionAlert getInstance() {
		if (instance == null) {
			instance = new ExceptionAlert();
			instance.setName("ValvaDex-ExceptionAlert");
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	/**
	 * Holds one queued alert. mode selects the handler, and only the fields that mode needs are
	 * set.
	 */
	static class Item {
		TraceContext ctx;
		ErrorArg arg;
		CurHttpCall httpc;
		int mode;
		String sqltext;
		int sqlErrCode;

		public Item(TraceContext ctx, ErrorArg arg, int mode) {
			this.ctx = ctx;
			this.arg = arg;
			this.mode = mode;
		}

		public Item(TraceContext ctx, ErrorArg arg, CurHttpCall httpc, int mode) {
			this.ctx = ctx;
			this.arg = arg;
			this.httpc = httpc;
			this.mode = mode;
		}

		public Item(TraceContext ctx, ErrorArg arg, String sqltext, int mode) {
			this.ctx = ctx;
			this.arg = arg;
			// Reads arg here, so a JDBC report with a null ErrorArg throws in the caller's thread
			// before anything is queued.
			this.sqlErrCode = arg.sqlErrorCode;
			this.sqltext = sqltext;
			this.mode = mode;
		}
	}

	public void httpc(TraceContext ctx, ErrorArg errArg) {
		if (conf.exception_alert_httpc_enabled == false)
			return;
		CurHttpCall ha = new CurHttpCall();
		ha.url = ctx.httpc_url;
		ha.urlhash = ctx.active_httpc_hash;
		ha.hosthash = ctx.httpc_host_hash;
		ha.port = ctx.httpc_port;

		buffer.put(new Item(ctx, errArg, ha, M_HTTPC));
	}

	public void httpc(TraceContext ctx, ErrorArg arg, int status, String status_reason) {
		if (conf.exception_alert_httpc_enabled == false)
			return;
		CurHttpCall ha = new CurHttpCall();
		ha.url = ctx.httpc_url;
		ha.urlhash = ctx.active_httpc_hash;
		ha.hosthash = ctx.httpc_host_hash;
		ha.port = ctx.httpc_port;
		ha.status = status;
		ha.status_reason = status_reason;

		buffer.put(new Item(ctx, arg, ha, M_HTTPC));
	}

	public void service(TraceContext ctx, ErrorArg errArg) {
		if (conf.exception_alert_service_enabled == false) {
			return;
		}
		buffer.put(new Item(ctx, errArg, M_SERVICE));
	}

	public void jdbc(TraceContext ctx, String sqltext, ErrorArg errArg) {
		if (conf.exception_alert_jdbc_enabled == false) {
			return;
		}
		buffer.put(new Item(ctx, errArg, sqltext, M_JDBC));
	}

	/**
	 * The static conf is ready before the buffer field initializer runs, so the buffer capacity is
	 * read once when the instance is built.
	 */
	static Configure conf = Configure.getInstance();
	private RequestQueue<Item> buffer = new RequestQueue<Item>(conf.exception_alert_buffer_size);

	boolean bRun = true;

	@Override
	public void run() {
		while (bRun) {
			Item item = null;
			try {
				item = buffer.get();
				// A mode with no case is dropped. Any Throwable is swallowed so the worker loop
				// keeps running.
				switch (item.mode) {
				case M_SERVICE:
					DoService.process(item);
					break;
				case M_HTTPC:
					DoHttpCall.process(item);
					break;
				case M_JDBC:
					DoJdbc.process(item);
					break;
				}
			} catch (Throwable t) {
			}
		}
	}

	static class TIMECNT {
		long last_alert_time;
		long last_data_time;
		int ignored;
	}

	public static void resetIgnoreRecord() {
		try {
			// Every handler gets the same base. For example, now = 1,000,000 ms with a reset time
			// of 60,000 ms gives base = 940,000.
			long base = System.currentTimeMillis() - conf.exception_alert_ignore_reset_time;
			DoService.resetIgnoreRecord(base);
			DoHttpCall.resetIgnoreRecord(base);
			DoJdbc.resetIgnoreRecord(base);
		} catch (Exception ignore) {
		}
	}
}
