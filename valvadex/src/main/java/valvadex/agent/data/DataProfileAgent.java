/*
 * Folds each finished transaction into several per-key statistics tables and then decides whether
 * its full profile is sent. sendProfile updates the remote IP, IP+URL, status, user agent, login,
 * domain, referer and multi-trace caller tables, each behind its own config flag. It then updates
 * the per-service TransactionRec and may return there when the profile is dropped. Otherwise it
 * records blocking detection and hands the steps to ZipProfileThread or DataPackSender. Login and
 * caller-spec strings are hashed, and their hash/text pairs are queued through DataTextAgent.
 * sendChildProfile skips all statistics and only ships the profile.
 */
package valvadex.agent.data;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.conf.ConfOpenMx;
import valvadex.agent.conf.ConfStat;
import valvadex.agent.conf.ConfThrottle;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.counter.meter.BlockingDetect;
import valvadex.agent.open.OpenMxEng;
import valvadex.agent.stat.StatRemoteIPURL;
import valvadex.agent.stat.StatRemoteIp;
import valvadex.agent.stat.StatTranx;
import valvadex.agent.stat.StatTranxDomain;
import valvadex.agent.stat.StatTranxLogin;
import valvadex.agent.stat.StatTranxMtCaller;
import valvadex.agent.stat.StatTranxReferer;
import valvadex.agent.stat.StatTranxStatus;
import valvadex.agent.stat.StatUserAgent;
import valvadex.agent.trace.TraceContext;
import valvadex.lang.pack.ProfilePack;
import valvadex.lang.pack.TimeCount;
import valvadex.lang.pack.TransactionRec;
import valvadex.lang.service.TxRecord;
import valvadex.lang.step.Step;
import valvadex.util.HashUtil;

// 트랜잭션 통계를 집계하고 profile을 전송한다.
public class DataProfileAgent {
	/**
	 * Time in ms of the last rejected profile let through. It is shared by every call and limits
	 * rejected profiles to one per 1000 ms.
	 */
	private static long last_reject = 0;
	private static StatUserAgent statUserAgent = StatUserAgent.getInstance();
	private static StatRemoteIp statRemoteIp = StatRemoteIp.getInstance();
	private static StatTranx statTranx = StatTranx.getInstance();
	private static StatTranxLogin statTranxLogin = StatTranxLogin.getInstance();
	private static StatTranxDomain statTranxDomain = StatTranxDomain.getInstance();
	private static StatTranxReferer statTranxReferer = StatTranxReferer.getInstance();
	private static StatTranxMtCaller statTranxMtCaller = StatTranxMtCaller.getInstance();
	private static StatRemoteIPURL statRemoteIpURL = StatRemoteIPURL.getInstance();
	private static StatTranxStatus statTranxStatus = StatTranxStatus.getInstance();

	/**
	 * tx is changed in place (login, mthis_spec, mcaller_spec, mcaller_url, step_split_count,
	 * active) before it is shipped. The statistics tables are updated even when the profile is
	 * dropped later on.
	 */
	public static void sendProfile(TraceContext ctx, ProfilePack profile, boolean rejected) {
		TxRecord tx = profile.transaction;

		if (ConfStat.stat_ip_enabled) {
			statRemoteIp.incRemoteIp(ctx.remoteIp);
		}
		// A remote IP of 0 is skipped. In this and every following table the counters change only
		// when getService returns an entry; a null return skips that table.
		if (ConfStat.stat_ipurl_enabled && ctx.remoteIp != 0) {
			TimeCount tc = statRemoteIpURL.getService(ctx.remoteIp, ctx.service_hash);
			if (tc != null) {
				tc.count++;
				// An errorLevel of 20 or more counts as an error. The same threshold is used by
				// every table here and by the drop filter.
				if (tx.errorLevel >= 20) {
					tc.error++;
				}
				tc.time += tx.elapsed;
			}
		}
		// responseCode 통계
		if (ConfStat.stat_status_url_enabled && ctx.status != 0) {
			TimeCount tc = statTranxStatus.getService(ctx.status, ctx.service_hash);
			if (tc != null) {
				tc.count++;
				if (tx.errorLevel >= 20) {
					tc.error++;
				}
				tc.time += tx.elapsed;
			}
		}

		if (ConfStat.stat_useragent_enabled) {
			statUserAgent.incUserAgent(ctx.userAgent);
		}
		if (ctx.login != null) {
			// tx.login is set to the hash whenever a login exists, even with login statistics
			// disabled.
			tx.login = HashUtil.hash(ctx.login);
			DataTextAgent.LOGIN.add(tx.login, ctx.login);
			if (ConfStat.stat_login_enabled) {
				TimeCount tc = statTranxLogin.getService(tx.login, ctx.service_hash);
				if (tc != null) {
					tc.count++;
					if (tx.errorLevel >= 20) {
						tc.error++;
					}
					tc.time += tx.elapsed;
				}
			}
		}
		if (ConfStat.stat_domain_enabled && ctx.http_host_hash != 0) {
			TimeCount tc = statTranxDomain.getService(ctx.http_host_hash, ctx.service_hash);
			if (tc != null) {
				tc.count++;
				if (tx.errorLevel >= 20) {
					tc.error++;
				}
				tc.time += tx.elapsed;
			}
		}
		if (ConfStat.stat_referer_enabled && ctx.referer != 0) {
			TimeCount tc = statTranxReferer.getService(ctx.referer, ctx.service_hash);
			if (tc != null) {
				tc.count++;
				if (tx.errorLevel >= 20) {
					tc.error++;
				}
				tc.time += tx.elapsed;
			}
		}
		
		
		// OPENMX TX
		if (ConfOpenMx.openmx_tx_status_enabled) {
			OpenMxEng.countTxByStatus(tx);
		}

		tx.mthis_spec = ConfMTrace.mtrace_spec_hash;
		if (ctx.mcaller_spec != null && ctx.mcaller_spec.length() > 0) {
			tx.mcaller_spec = HashUtil.hash(ctx.mcaller_spec);
			DataTextAgent.MTRACE_SPEC.add(tx.mcaller_spec, ctx.mcaller_spec);
		}
		
		// 호출자(caller) 기준 멀티 트랜잭션 통계
		if (ConfMTrace.stat_mtrace_enabled && ctx.mcaller_pcode != 0) {
			StatTranxMtCaller.KEY key = new StatTranxMtCaller.KEY();
			key.caller_pcode = ctx.mcaller_pcode;
			key.caller_okind = ctx.mcaller_okind;
			// tx.mcaller_spec holds a fresh hash only when ctx.mcaller_spec was non-empty above;
			// otherwise the key takes whatever tx already held.
			key.caller_spec = tx.mcaller_spec;
			// The chained assignment writes the caller URL hash into both the key and tx.
			key.caller_url = tx.mcaller_url = ctx.mcaller_url_hash;
			key.url = ctx.service_hash;
			TimeCount tc = statTranxMtCaller.getService(key);
			if (tc != null) {
				tc.count++;
				if (tx.errorLevel >= 20) {
					tc.error++;
				}
				tc.time += tx.elapsed;
			}
		}

		// With no per-service record, the drop filter is skipped as well, and the profile goes
		// straight to blocking detection and sending.
		TransactionRec stat = statTranx.getService(tx.service);
		if (stat != null) {
			stat.count++;
			if (tx.errorLevel >= 20) {
				stat.error++;
			}
			stat.time_sum += tx.elapsed;
			if (tx.elapsed > stat.time_max) {
				stat.time_max = tx.elapsed;
			}
			// An apdex of 1 counts as tolerated and 2 as satisfied; any other value adds to
			// neither.
			switch (tx.apdex) {
			case 1:
				stat.apdex_tolerated++;
				break;
			case 2:
				stat.apdex_satisfied++;
				break;
			default:
				break;
			}

			// A time_min of 0 means unset, so the first sample always replaces it. Example: 0 then
			// 120 gives 120, and a later 80 gives 80.
			if (stat.time_min == 0 || tx.elapsed < stat.time_min) {
				stat.time_min = tx.elapsed;
			}
			// The cast to long comes before the multiply. 50,000 ms squared is 2,500,000,000,
			// which would overflow an int.
			stat.time_sqr_sum += (long) tx.elapsed * tx.elapsed;
			stat.sql_count += tx.sqlCount;
			stat.sql_time += tx.sqlTime;

			stat.sql_fetch += tx.sqlFetchCount;
			stat.sql_fetch_time += tx.sqlFetchTime;

			stat.httpc_count += tx.httpcCount;
			stat.httpc_time += tx.httpcTime;

			stat.malloc_sum += tx.malloc;
			stat.cpu_sum += tx.cpuTime;

			boolean enabled = true;

			// Example: last_reject=10,000 and now=10,600 returns here without touching
			// drop_profile; now=11,000 passes and becomes the new last_reject.
			if (rejected) {
				// reject된 profile은 1초에 1개만 보낸다.
				long now = System.currentTimeMillis();
				if (now < last_reject + 1000)
					return;
				last_reject = now;
			} else {
				// Once a service has been profiled, a later transaction is dropped unless it
				// reaches trace_basetime, or is multi-traced and reaches mtrace_basetime, or is an
				// error with concern-error tracing on. A service's first profile always passes
				// because profiled is still false.
				if (stat.profiled && tx.elapsed < ConfTrace.trace_basetime
						&& (ctx.mtid == 0 || tx.elapsed < ConfMTrace.mtrace_basetime)
						&& (ConfTrace.trace_concern_error_enabled == false || tx.errorLevel < 20)) {
					enabled = false;
				}
			}
			// A false addMeterServiceEnabled drops the profile even when it passed the checks
			// above, rejected ones included.
			if (enabled && ctx.addMeterServiceEnabled == false) {
				enabled = false;
			}

			if (enabled == false) {
				stat.drop_profile++;
				return;
			}
			// profiled flips only once a profile is actually sent, which switches on the
			// fast-transaction filter for this service.
			stat.profiled = true;
			stat.appctx = tx.appctx;
		}
		
		// Dropped profiles returned earlier, so only sent ones, plus those with no per-service
		// record, reach blocking detection.
		if (ConfThrottle.blocking_detect_enabled && tx.elapsed >= ConfThrottle.blocking_detect_time) {
			BlockingDetect.getInstance().add(ctx.service_hash, ctx.service_name, tx.endTime, tx.elapsed);
		}

		// The statistics above are kept even when trace sending is off.
		if (ConfTrace.trace_send_enabled == false) {
			return;
		}
		// getSteps runs outside the try, so an exception from it reaches the caller instead of the
		// log.
		Step[] steps = ctx.profile.getSteps();
		try {
			tx.step_split_count = ctx.profile.getSplitCount();
			tx.active = ctx.profileActive > 0;

			profile.setProfile(steps);
			if (ConfTrace.trace_zip_enabled) {
				ZipProfileThread.getInstance().add(profile);
			} else {
				DataPackSender.send(profile);
			}
		} catch (Throwable t) {
			Logger.println("TxTrace", 10, t.toString());
		}
	}
	/**
	 * Runs the same shipping steps as the tail of sendProfile, with no statistics, drop filter or
	 * blocking detection; the rejected flag is not read.
	 */
	public static void sendChildProfile(TraceContext ctx, ProfilePack profile, boolean rejected) {
		TxRecord tx = profile.transaction;
		
		if( ConfTrace.trace_send_enabled == false) {
			return;
		}
		Step[] steps = ctx.profile.getSteps();
		try {
			tx.step_split_count= ctx.profile.getSplitCount();
			tx.active = ctx.profileActive>0;
			
			profile.setProfile(steps);
			if (ConfTrace.trace_zip_enabled) {
				ZipProfileThread.getInstance().add(profile);
			} else {
				DataPackSender.send(profile);
			}
		} catch (Throwable t) {
			Logger.println("TxTrace", 10, t.toString());
		}
	}

}
