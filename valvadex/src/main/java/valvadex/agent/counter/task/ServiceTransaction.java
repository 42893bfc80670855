/*
 * Turns the service meter's per-interval totals into the throughput, response-time, error and
 * apdex fields of a CounterPack1. process drains MeterService's current bucket, and at a 5000 ms
 * realtime interval also its hit map, which is sent right away. It scales counts up when trace
 * sampling dropped transactions, then derives arrival rate, TPS and mean response time from the
 * pack's collect interval. The resulting TPS drives several adaptive settings. Optional caller
 * meters copy per-OID, PKIND and POID buckets into the pack, and active-transaction counts from
 * MeterActiveX are merged onto the same entries.
 */
package valvadex.agent.counter.task;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.Enumeration;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfActiveStack;
import valvadex.agent.conf.ConfApdex;
import valvadex.agent.conf.ConfDebug;
import valvadex.agent.conf.ConfLogSink;
import valvadex.agent.conf.ConfOpenMx;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.counter.ICounterTask;
import valvadex.agent.counter.meter.MeterActiveX;
import valvadex.agent.counter.meter.MeterTpsResp;
import valvadex.agent.counter.meter.tx.BucketService;
import valvadex.agent.counter.meter.tx.MeterService;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.open.OpenMxEng;
import valvadex.agent.trace.MTraceHelper;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceSamplingManager;
import valvadex.agent.trace.exception.ExceptionAlert;
import valvadex.lang.PKIND;
import valvadex.lang.POID;
import valvadex.lang.pack.AbstractPack;
import valvadex.lang.pack.CounterPack1;
import valvadex.lang.pack.HitMapPack1;
import valvadex.lang.slog.SLog;
import valvadex.logsink.LineLog;
import valvadex.logsink.SenderUtil;
import valvadex.logsink.std.StdErrSenderThread;
import valvadex.logsink.std.StdOutSenderThread;
import valvadex.util.DateUtil;
import valvadex.util.IntEnumer;
import valvadex.util.IntKeyLinkedMap;
import valvadex.util.LinkedMap;

public class ServiceTransaction implements ICounterTask {
	public ServiceTransaction() {
		MeterService.getInstance();
	}

	float maxTps = 0f;
	Configure conf = Configure.getInstance();

	/**
	 * Static, so this TPS and response history is shared by every instance. It is fed every cycle
	 * even when tps_avg30_enabled is off, so it already holds data when averaging is switched on.
	 */
	static MeterTpsResp avg30 = new MeterTpsResp();

	public void process(CounterPack1 p) {
		MeterService meterService = MeterService.getInstance();
		BucketService service = meterService.getAndResetService();
		AbstractPack hitmap = null;
		// The hit map is drained and sent only at a 5000 ms interval. Otherwise hitmap stays null,
		// which also disables debug_tx_count and the OpenMx update at the end.
		if (conf.realtime_interval == 5000) {
			hitmap = meterService.getAndResetHitMap().getPack(p.time);
			DataPackSender.sendHitMap(hitmap);
		}

		double addTxRate = 0.0d;
		int tx_count = service.count.get();
		p.service_count = tx_count;
		if (p.service_count > 0) {
			p.service_time_sum = service.timeSum;
			p.service_error = service.error;
			p.apdex_satisfied = service.count_satisfied;
			p.apdex_tolerated = service.count_tolerated;
			p.apdex_total = tx_count;
			if (ConfApdex.debug_apdex_enabled) {
				if (p.apdex_satisfied + p.apdex_tolerated > p.apdex_total) {
					SLog sb = SLog.n("debug", "apdex");
					sb.a("s", p.apdex_satisfied, "t", p.apdex_tolerated, "c", p.apdex_total);
					sb.a("os", service.count_satisfied, "ot", service.count_tolerated, "oc", tx_count);
					sb.a("pcode", p.pcode, "oid", p.oid);
					Logger.println(sb.red());
				}
			}

			// These are per-transaction averages of DB-connect, SQL and HTTP-call time; tx_count
			// is at least 1 inside this branch.
			p.tx_dbc_time = (float) service.dbcSum / tx_count;
			p.tx_sql_time = (float) service.sqlSum / tx_count;
			p.tx_httpc_time = (float) service.httpcSum / tx_count;

			int overflow = 0;
			if (ConfTrace.trace_sampling_enabled) {
				overflow = TraceSamplingManager.getInstance().getCountAndReset();
				if (ConfTrace.debug_trace_sampling) {
					Logger.println("trace_sampling_overflow=" + overflow);
				}
			}
			// Sampling overflow counts transactions that were not recorded, and scaling by
			// (overflow + count) / count restores the volume. With 100 counted and 50 overflow,
			// addTxRate is 1.5 and service_count becomes 150. tps, arrival_rate and time_sqr_sum
			// are scaled by the same rate further down.
			if (overflow > 0) {
				addTxRate = (double) (overflow + p.service_count) / p.service_count;
				p.service_count *= addTxRate;
				p.service_error *= addTxRate;
				p.service_time_sum *= addTxRate;
				p.apdex_satisfied *= addTxRate;
				p.apdex_tolerated *= addTxRate;
			}
		}

		if (conf.tx_caller_meter_enabled) {
			tx_caller_meter(p);
		}
		if (conf.actx_meter_enabled) {
			tx_caller_actx_meter(p);
		}

		double rtime = 0;
		// Rates are per second over the pack's collect interval: 100 transactions and 250 new
		// arrivals over 5000 ms give tps 20 and arrival_rate 50. Response time uses the raw,
		// unscaled sum and count, so the sampling scale-up does not change it.
		if (p.collect_interval_ms > 0) {
			double arrival = meterService.arrival - lastArrival;
			p.arrival_rate = (float) (arrival * 1000d / p.collect_interval_ms);
			p.tps = (float) (tx_count * 1000d / p.collect_interval_ms);
			rtime = tx_count == 0 ? 0 : ((double) service.timeSum) / tx_count;
			p.resp_time = (int) rtime;
		}
		avg30.add(p.tps, rtime);
		if (conf.tps_avg30_enabled) {
			MeterTpsResp.Bucket bk = avg30.getAvg(30);
			p.tps = (float) bk.tps;
			p.resp_time = (int) bk.rtime;
		}

		// lastArrival is static and updated only after use, so the next cycle's arrival difference
		// starts from this reading.
		lastArrival = meterService.arrival;
		// This reads tps before the sampling scale-up below, possibly already averaged. A tps
		// under 20 gives 0, 300 gives 700, and 1000 or more caps the value at 1500.
		if (ConfTrace.auto_trace_basetime) {
			if (p.tps < 20) {
				ConfTrace.trace_basetime = 0;
			} else if (p.tps < 1000) {
				ConfTrace.trace_basetime = 400 + (int) p.tps;
			} else
				ConfTrace.trace_basetime = 1500;
		}
		MTraceHelper.updateMtraceAutoRate(p.tps);
		if (ConfActiveStack.auto_active_stack_count) {
			// maxTps is a high-water mark that decays by 10 per cycle while it sits more than 100
			// above the current TPS. With maxTps 350 and tps 200, the stack count is 20 and maxTps
			// drops to 340.
			maxTps = Math.max(maxTps, p.tps);
			if (maxTps < 100)
				ConfActiveStack.active_stack_count = 50;
			else if (maxTps < 300)
				ConfActiveStack.active_stack_count = 30;
			else
				ConfActiveStack.active_stack_count = 20;
			if (maxTps > p.tps + 100)
				maxTps = maxTps - 10f;
		}

		p.resp90 = -1;
		p.resp95 = -1;
		p.time_sqr_sum = service.time_sqr_sum;
		if (addTxRate > 1.0d) {
			p.arrival_rate *= addTxRate;
			p.tps *= addTxRate;
			p.time_sqr_sum *= addTxRate;
		}
		if (ConfDebug.debug_tx_count_enabled && hitmap != null) {
			debug_tx_count(p, hitmap);
		}
		if (ConfLogSink.logsink_stdout_enabled) {
			StdOutSenderThread.getInstance();
		}
		if (ConfLogSink.logsink_stderr_enabled) {
			StdErrSenderThread.getInstance();
		}
		ExceptionAlert.resetIgnoreRecord();

		if (ConfOpenMx.openmx_enabled && hitmap instanceof HitMapPack1) {
			OpenMxEng.update(p);
		}
	}

	/**
	 * Compares the hit map's total against service_count, which may already have been scaled by
	 * sampling, and reports a critical #AgentDebug line log on any mismatch.
	 */
	private void debug_tx_count(CounterPack1 p, AbstractPack hp) {
		if (hp instanceof HitMapPack1) {
			HitMapPack1 h = (HitMapPack1) hp;
			int volume = sum(h);
			if (p.service_count != volume) {
				RuntimeMXBean rmx = ManagementFactory.getRuntimeMXBean();
				LineLog log = new LineLog();
				log.time = DateUtil.now();
				log.category = "#AgentDebug";
				log.tags.put("title", "TX_COUNT_NOT_MATCH");
				log.tags.put("level", "critical");
				log.fields.put("hitmap", volume);
				log.fields.put("countPack", p.service_count);
				log.fields.put("uptime", rmx.getUptime());
				log.fields.put("servertime_delta", DateUtil.getServerDelta());
				log.fields.put("countpack_time", p.time);
				log.fields.put("countpack_time_str", DateUtil.timestamp(p.time));
				log.fields.put("countpack_delta", System.currentTimeMillis() - p.time);

				log.content = "Error HitMap=" + volume + " CountPack=" + p.service_count;
				SenderUtil.send(log);

				Logger.red(log.toString());
			}
		}

	}

	/**
	 * Maps fractions to labels, for example 0.9 to "p90"; a null input or any failure yields an
	 * empty array.
	 */
	private String[] toName(double[] r) {
		try {
			if (r == null)
				return new String[0];
			String[] o = new String[r.length];
			for (int i = 0; i < r.length; i++)
				o[i] = "p" + (int) (r[i] * 100);
			return o;
		} catch (Throwable e) {
			return new String[0];
		}
	}

	private int sum(HitMapPack1 h) {
		int s = 0;
		for (int i = 0; i < h.hit.length; i++)
			s += h.hit[i];
		return s;
	}

	static private long lastArrival = 0;

	/**
	 * Each of the three caller maps is rebuilt from scratch with at most 300 entries. The meter's
	 * statistics are reset afterwards, so the next interval starts empty.
	 */
	private void tx_caller_meter(CounterPack1 p) {
		MeterService meter = MeterService.getInstance();
		if (meter.statByOID.size() > 0) {
			p.txcaller_oid_meter = new IntKeyLinkedMap<CounterPack1.TxMeter>();
			IntEnumer en = meter.statByOID.keys();
			for (int i = 0; i < 300 && en.hasMoreElements(); i++) {
				int key = en.nextInt();
				MeterService.BucketSimple b = meter.statByOID.get(key);
				CounterPack1.TxMeter m = new CounterPack1.TxMeter();
				m.time = b.timesum;
				m.count = b.count;
				m.error = b.error;
				p.txcaller_oid_meter.put(key, m);
			}
		}
		if (meter.statByPKIND.size() > 0) {
			p.txcaller_group_meter = new LinkedMap<PKIND, CounterPack1.TxMeter>();
			Enumeration<PKIND> en = meter.statByPKIND.keys();
			for (int i = 0; i < 300 && en.hasMoreElements(); i++) {
				PKIND key = en.nextElement();
				MeterService.BucketSimple b = meter.statByPKIND.get(key);
				CounterPack1.TxMeter m = new CounterPack1.TxMeter();
				m.time = b.timesum;
				m.count = b.count;
				m.error = b.error;
				p.txcaller_group_meter.put(key, m);
			}
		}
		if (meter.statByPOID.size() > 0) {
			p.txcaller_poid_meter = new LinkedMap<POID, CounterPack1.TxMeter>();
			Enumeration<POID> en = meter.statByPOID.keys();
			for (int i = 0; i < 300 && en.hasMoreElements(); i++) {
				POID key = en.nextElement();
				MeterService.BucketSimple b = meter.statByPOID.get(key);
				CounterPack1.TxMeter m = new CounterPack1.TxMeter();
				m.time = b.timesum;
				m.count = b.count;
				m.error = b.error;
				p.txcaller_poid_meter.put(key, m);
			}
		}
		if (meter.unknown != null && meter.unknown.count > 0) {
			if (p.txcaller_unknown == null) {
				p.txcaller_unknown = new CounterPack1.TxMeter();
			}
			p.txcaller_unknown.count = meter.unknown.count;
			p.txcaller_unknown.error = meter.unknown.error;
			p.txcaller_unknown.time = meter.unknown.timesum;

		}
		meter.resetStat();
		TraceContext.updatePOID();
	}

	/**
	 * Runs after tx_caller_meter, so it attaches active counts to entries already in the pack and
	 * creates entries only for keys with no completed transactions. A null statByOid skips every
	 * map, including the group and POID ones.
	 */
	private void tx_caller_actx_meter(CounterPack1 p) {
		MeterActiveX meter = MeterActiveX.getInstance();
		if (meter.statByOid == null)
			return;
		if (meter.statByOid.size() > 0) {
			if (p.txcaller_oid_meter == null) {
				p.txcaller_oid_meter = new IntKeyLinkedMap<CounterPack1.TxMeter>();
			}
			IntEnumer en = meter.statByOid.keys();
			for (int i = 0; i < 300 && en.hasMoreElements(); i++) {
				int key = en.nextInt();
				CounterPack1.TxMeter m = p.txcaller_oid_meter.get(key);
				if (m == null) {
					m = new CounterPack1.TxMeter();
					p.txcaller_oid_meter.put(key, m);
				}
				m.acts = meter.statByOid.get(key);
			}
		}
		if (meter.statByGroup.size() > 0) {
			if (p.txcaller_group_meter == null) {
				p.txcaller_group_meter = new LinkedMap<PKIND, CounterPack1.TxMeter>();
			}
			Enumeration<PKIND> en = meter.statByGroup.keys();
			for (int i = 0; i < 300 && en.hasMoreElements(); i++) {
				PKIND key = en.nextElement();
				CounterPack1.TxMeter m = p.txcaller_group_meter.get(key);
				if (m == null) {
					m = new CounterPack1.TxMeter();
					p.txcaller_group_meter.put(key, m);
				}
				m.acts = meter.statByGroup.get(key);
			}
		}
		if (meter.statByPoid.size() > 0) {
			if (p.txcaller_poid_meter == null) {
				p.txcaller_poid_meter = new LinkedMap<POID, CounterPack1.TxMeter>();
			}
			Enumeration<POID> en = meter.statByPoid.keys();
			for (int i = 0; i < 300 && en.hasMoreElements(); i++) {
				POID key = en.nextElement();
				CounterPack1.TxMeter m = p.txcaller_poid_meter.get(key);
				if (m == null) {
					m = new CounterPack1.TxMeter();
					p.txcaller_poid_meter.put(key, m);
				}
				m.acts = meter.statByPoid.get(key);

			}
		}
		if (meter.unknown != null && sum(meter.unknown) > 0) {
			if (p.txcaller_unknown == null) {
				p.txcaller_unknown = new CounterPack1.TxMeter();
			}
			p.txcaller_unknown.acts = meter.unknown;
		}
	}

	/**
	 * Accumulates into an int, so totals beyond the short range still count correctly.
	 */
	private int sum(short[] numArr) {
		int sum = 0;
		for (short n : numArr) {
			sum += n;
		}
		return sum;
	}

}
