/*
 * Takes a census of in-flight transactions once per counter cycle and writes it into a
 * CounterPack1. Each live TraceContext is bucketed by elapsed time against its own yellow and red
 * thresholds and by what it is waiting on, then fed to the app-context and active-caller meters
 * and checked against the auto-kill and active-timeout limits. Timed-out contexts are ended with a
 * lost_trace error after the scan. Alerting and the context and Vert.x collectors are then
 * triggered with the pack time, and the final active count is published to OpenMxEng.
 */
package valvadex.agent.counter.task;

import java.util.ArrayList;
import java.util.Enumeration;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.app.AppCtxStatCollector;
import valvadex.agent.app.vertx.VertxReceiveRequestStatCollector;
import valvadex.agent.app.vertx.VertxSendRequestStatCollector;
import valvadex.agent.app.vertx.VertxStatRedisClientCollector;
import valvadex.agent.counter.ICounterTask;
import valvadex.agent.counter.meter.ActiveStackDump;
import valvadex.agent.counter.meter.AsyncStackDump;
import valvadex.agent.counter.meter.LongtimeActiveWarning;
import valvadex.agent.counter.meter.MeterActiveX;
import valvadex.agent.counter.meter.MeterUsers;
import valvadex.agent.counter.meter.ThreadDump;
import valvadex.agent.open.OpenMxEng;
import valvadex.agent.trace.Alert;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.pack.CounterPack1;
import valvadex.lang.step.SqlStepX;
import valvadex.notice.VALVADEX_ERROR;

public class ServiceActiveTransaction implements ICounterTask {
	Configure conf = Configure.getInstance();

	/**
	 * The dump singletons are created here, so they exist before the first process call. The
	 * thread dump one is created only when thread dumps are enabled, which matches the trigger
	 * check in process.
	 */
	public ServiceActiveTransaction() {
		ActiveStackDump.getInstance();
		AsyncStackDump.getInstance();

		if (conf.thread_dump_enabled) {
			ThreadDump.getInstance();
		}

	}

	public void process(CounterPack1 pack) {
		// Both pack arrays are allocated only when absent and are only incremented afterwards, so
		// a pack passed in with existing arrays accumulates on top of their counts.
		if (pack.active_tx_slice == null) {
			pack.active_tx_slice = new short[3];
		}

		Enumeration<TraceContext> en = TraceContextManager.getContextEnumeration();
		// A null list means the timeout check is off, which happens when tx_active_timeout is zero
		// or less; every later use tests for null.
		ArrayList<TraceContext> terminate = conf.tx_active_timeout <= 0L ? null : new ArrayList<TraceContext>();

		if (conf.thread_dump_enabled && conf.thread_dump_actx > 0 && TraceContextManager.size() >= conf.thread_dump_actx)
			ThreadDump.trigger();

		MeterActiveX activeX = null;
		if (conf.actx_meter_enabled) {
			activeX = MeterActiveX.getInstance();
			activeX.reinit();
		}

		if (pack.active_stat == null) {
			pack.active_stat = new short[5];
		}
		
		AppCtxStatCollector perfByContext = AppCtxStatCollector.getInstance();
		
    	// vertx
    	VertxReceiveRequestStatCollector perfByVertxReceiveRequest = VertxReceiveRequestStatCollector.getInstance();
    	VertxSendRequestStatCollector perfByVertxSendRequest = VertxSendRequestStatCollector.getInstance();
    	VertxStatRedisClientCollector perfByVertxStatRedisClient = VertxStatRedisClientCollector.getInstance();       

		while (en.hasMoreElements()) {
			TraceContext ctx = en.nextElement();
			if (ctx == null) continue;
			if (ctx.addActiveTxCounterEnabled == false)
				continue;

			/**
			 * closed 인것들은 async 처리된  active돈 것이므로  endasync처리하고 무시
			 */
			if (ctx.closed) {
				TraceContextManager.endAsync(ctx.txid);
				continue;
			}

			// div is the severity index shared by the slice array and both meters. With yellow
			// 3000 and red 8000 ms, an elapsed time of 2000 ms gives 0, 5000 gives 1 and 9000
			// gives 2.
			int div = 0;
			int elapsed = ctx.getElapsedTime();
			if (elapsed < ctx.trace_active_transaction_yellow_time) {
				pack.active_tx_slice[0]++;
			} else if (elapsed < ctx.trace_active_transaction_red_time) {
				pack.active_tx_slice[1]++;
				div = 1;
			} else {
				pack.active_tx_slice[2]++;
				div = 2;
			}

			pack.active_tx_count++;
			perfByContext.activeTx(ctx.appctx, div);
			if (activeX != null) {
				activeX.addTx(ctx.mcaller_pcode, ctx.mcaller_okind, ctx.mcaller_oid, div);

				// An outstanding HTTP call takes precedence over SQL, so a context with both is
				// metered only as HTTP. The second argument is how long the current call has been
				// running.
				int httpc_host_hash = ctx.httpc_host_hash;
				if (httpc_host_hash != 0) {
					activeX.addHttpc(httpc_host_hash, elapsed - ctx.httpc_stime);
				} else {
					SqlStepX sql = ctx.sql;
					if (sql != null) {
						activeX.addSql(sql.dbc, elapsed - sql.start_time);
					}
				}
			}

			countingStatus(ctx, pack);

			if (conf.auto_thread_kill_enabled) {
				// Kill applies only when the limit is at least 1000 ms and elapsed is strictly
				// above it; an empty domain set lets every host qualify. The flag keeps a context
				// from being handled again in later cycles. If thread is null, the stop call
				// throws into the empty catch and the message reports id 0 and "unknown".
				if (conf.auto_thread_kill_elapsed >= 1000 && conf.auto_thread_kill_elapsed < elapsed) {
					try {
						if (conf.auto_thread_kill_domain.size() == 0
								|| conf.auto_thread_kill_domain.contains(ctx.http_host_hash)) {
							if (!ctx.thread_auto_killed) {
								ctx.thread_auto_killed = true;

								try {
									ctx.thread.stop();
								} catch (Exception e) {
								}
								long thrid = ctx.thread == null ? 0 : ctx.thread.getId();
								String tname = ctx.thread == null ? "unknown" : ctx.thread.getName();
								String msg = "Auto thread killed url=" + ctx.service_name + " thread=[" + thrid + "] "
										+ tname + " elapsed=" + elapsed;
								if (conf.auto_thread_kill_warning_enabled) {
									Alert.autoThreadKill(ctx.service_name, thrid, tname, elapsed, msg);
								}
								Logger.info("THREAD-KILL", msg);
							}
						}
					} catch (Throwable t) {
						Logger.println("THREAD-KILL", 10, "auto thread killed url=" + ctx.service_name, t);
					}
				}
			}

			if (terminate != null) {
				if (elapsed >= conf.tx_active_timeout) {
					terminate.add(ctx);
				}
			}
			MeterUsers.addActive(ctx.wclientId);
		}

		// Ending is deferred until the enumeration has finished, so contexts are not ended while
		// the loop is still walking them.
		if (terminate != null) {
			for (int i = 0; i < terminate.size(); i++) {
				TraceContext ctx = terminate.get(i);
				TxTrace.endTx(ctx, VALVADEX_ERROR.lost_trace);
			}
		}

		if (conf.long_active_alert_limit > 0) {
			LongtimeActiveWarning.getInstance();
		}
		if (conf.too_many_actx_alert_enabled) {
			Alert.checkTooManyActiveTx(pack.active_tx_count);
		}
		if (conf.app_context_enabled) {
			perfByContext.trigger(pack.time);
		}
		if (conf.vertx_context_enabled) {
			perfByVertxReceiveRequest.trigger(pack.time);
			perfByVertxSendRequest.trigger(pack.time);
			perfByVertxStatRedisClient.trigger(pack.time);
		}
		OpenMxEng.app_tx_active_count = pack.active_tx_count;
	}
	/**
	 * Each context lands in exactly one active_stat slot, checked in this order: 1 for running
	 * SQL, 2 for an outstanding HTTP call, 3 for opening a DB connection, 4 for a socket connect,
	 * and 0 otherwise.
	 */
	private void countingStatus(TraceContext ctx, CounterPack1 pack) {		
		if (ctx.sql != null) {
			pack.active_stat[1]++;
		}
		else if (ctx.active_httpc_hash != 0) {
			pack.active_stat[2]++;
		}
		else if (ctx.db_opening) {
			pack.active_stat[3]++;
		}
		else if(ctx.socket_connecting) {
			pack.active_stat[4]++;
		}
		else {
			pack.active_stat[0]++;
		}

	}
}
