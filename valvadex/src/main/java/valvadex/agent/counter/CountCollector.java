/*
 * Runs a daemon thread that, once per configured realtime interval aligned to wall-clock
 * boundaries, fills a CounterPack1 through the built-in tasks, an optional custom task and plugin
 * counters, then hands it to DataPackSender. Its first run also starts the 5-second collector.
 * After sending, it may log a backlog warning, then triggers per-cycle reloads and housekeeping in
 * other agent components. Task and send failures are caught and logged so the loop goes on.
 */
package valvadex.agent.counter;

import java.util.ArrayList;
import java.util.List;

import valvadex.agent.Configure;
import valvadex.agent.ContainerConf;
import valvadex.agent.Logger;
import valvadex.agent.ParamSecurity;
import valvadex.agent.conf.ConfDebug;
import valvadex.agent.conf.ConfLogSink;
import valvadex.agent.conf.ConfOpenMx;
import valvadex.agent.counter.collection.CollectionHolder;
import valvadex.agent.counter.meter.BlockingDetect;
import valvadex.agent.counter.task.AgentInfo;
import valvadex.agent.counter.task.MeteringInfo;
import valvadex.agent.counter.task.RealtimeUser;
import valvadex.agent.counter.task.ResDBCount;
import valvadex.agent.counter.task.ResProcCPU;
import valvadex.agent.counter.task.ResProcFD;
import valvadex.agent.counter.task.ResProcGC;
import valvadex.agent.counter.task.ResProcHeap;
import valvadex.agent.counter.task.ResSysCPU;
import valvadex.agent.counter.task.ResThreadCount;
import valvadex.agent.counter.task.ResWasThreadPool;
import valvadex.agent.counter.task.ServiceActiveTransaction;
import valvadex.agent.counter.task.ServiceHttpCall;
import valvadex.agent.counter.task.ServiceSql;
import valvadex.agent.counter.task.ServiceTransaction;
import valvadex.agent.counter.task.ThreadDiskUsage;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.net.TcpRequestMgr;
import valvadex.agent.net.TcpSession;
import valvadex.agent.open.OpenMxEng;
import valvadex.agent.plugin.PluginExtraCounter;
import valvadex.lang.pack.CounterPack1;
import valvadex.lang.slog.SLog;
import valvadex.logsink.std.StdErrSenderThread;
import valvadex.logsink.std.StdOutSenderThread;
import valvadex.perfx.PerfXExecutor;
import valvadex.util.AnsiPrint;
import valvadex.util.DateUtil;
import valvadex.util.SysJMX;
import valvadex.util.ThreadUtil;

public class CountCollector extends Thread {
	private static CountCollector instance;

	/**
	 * Lazily creates and starts the single collector thread; synchronized so that concurrent first
	 * calls start only one thread, and daemon so that it does not keep the JVM alive.
	 */
	public final static synchronized CountCollector getInstance() {
		if (instance == null) {
			instance = new CountCollector();
			instance.setName("ValvaDex-CountCollector");
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	/**
	 * Filled once by initTask; process runs the tasks in this list order on every cycle.
	 */
	protected List<ICounterTask> tasks = new ArrayList();
	/**
	 * Assigned from outside; processCustom runs it after the built-in tasks when
	 * custom_task_enabled is on.
	 */
	public ICounterTask customTask = null;

	public void run() {

		Configure conf = Configure.getInstance();
		conf.waitForInit();

		Fix5SecCollector.getInstance();

		long lastSysTime = DateUtil.nanoToMillis();
		boolean inited = false;

		int interval = conf.realtime_interval;
		// First boundary strictly after now, e.g. interval 2000 and now 12345 gives 12000 + 2000 =
		// 14000.
		long next = interval + System.currentTimeMillis() / interval * interval;

		while (true) {
			long time;
			interval = conf.realtime_interval;

			// At exactly 5000 ms, sleepx waits for a second divisible by 5; any other interval
			// polls every 100 ms until next, stamps the floored boundary and moves next on by one
			// interval.
			if (interval == 5000) {
				sleepx(interval / 1000);
				time = System.currentTimeMillis() / 5000 * 5000;
			} else {
				long now = System.currentTimeMillis();
				while (now < next) {
					ThreadUtil.sleep(100);
					now = System.currentTimeMillis();
				}
				time = now / interval * interval;
				next = time + interval;
			}
			CounterPack1 pack = new CounterPack1();

			pack.time = time;

			pack.collect_interval_ms = DateUtil.nanoToMillis() - lastSysTime;

			// Rounds the measured gap to whole seconds: 1600 ms gives 2099/1000 = 2, while 400 ms
			// gives 0 and the cycle is skipped. lastSysTime is reset before that check, so a
			// skipped cycle still restarts the gap.
			pack.duration = (int) ((pack.collect_interval_ms + 499) / 1000);
			pack.pid = SysJMX.getProcessPID();
			lastSysTime = DateUtil.nanoToMillis();

			if (pack.duration <= 0) {
				continue;
			}
			if (inited == false) {
				inited = true;
				initTask();
			}
			if (conf.counter_enabled) {
				process(pack);
				processCustom(pack);
				PluginExtraCounter.process(pack);

			}
			// Sending runs even when counters are disabled, so the pack goes out carrying only its
			// time, interval, duration and pid.
			try {
				TcpRequestMgr.getInstance().logSelf(pack);
				DataPackSender.send(pack);

				long lastRecvTime = TcpSession.getLastRecvTime();
				
				// Warns only when the debug switch is on and either the waiting-pack count or the
				// last receive time reaches its configured threshold.
				if (ConfDebug.debug_counterpack_enabled) {
					if (CounterPack1.TRACE_WAITING_PACK_COUNT >= ConfDebug.debug_counterpack_factor
							|| lastRecvTime >= ConfDebug.debug_counterpack_recvtime) {
						warning(lastRecvTime);
					}
				}
			} catch (Throwable t) {
				Logger.println("A205", 10, t);
			}

			if (ConfOpenMx.openmx_enabled) {
				// OpenMx
				OpenMxEng.getInstance();
			}
			// These steps run every cycle regardless of counter_enabled and sit outside the try
			// block, so an exception from them is not caught here.
			ParamSecurity.reload();
			ContainerConf.load();
			BlockingDetect.getInstance().save();
			PerfXExecutor.start();
			ThreadDiskUsage.startThread();

			CollectionHolder.gc();
		}
	}

	/**
	 * All constructors and the BlockingDetect load share one try, so a failure part way through
	 * leaves only the tasks added before it.
	 */
	private void initTask() {
		try {
			tasks.add(new ServiceTransaction());
			tasks.add(new ServiceActiveTransaction());
			tasks.add(new RealtimeUser());
			tasks.add(new ResProcGC());
			tasks.add(new ResProcHeap());
			tasks.add(new ServiceHttpCall());
			tasks.add(new ResProcCPU());
			tasks.add(new ResSysCPU());
			tasks.add(new ServiceSql());
			tasks.add(new ResThreadCount());
			tasks.add(new AgentInfo());
			tasks.add(new ResDBCount());
			tasks.add(new ResWasThreadPool());
			tasks.add(new ResProcFD());
			tasks.add(new MeteringInfo());

			BlockingDetect.getInstance().load();

			// LogSink
			if (ConfLogSink.logsink_stdout_enabled) {
				StdOutSenderThread.getInstance();
			}
			if (ConfLogSink.logsink_stderr_enabled) {
				StdErrSenderThread.getInstance();
			}

		} catch (Throwable t) {
			Logger.println(getClass().getName(), t);
		}
	}

	protected void processCustom(CounterPack1 pack) {
		Configure conf = Configure.getInstance();
		// Read once into a local, so a concurrent change of customTask cannot fall between the
		// null check and the call.
		ICounterTask custom = this.customTask;

		if (conf.custom_task_enabled && custom != null) {
			try {
				custom.process(pack);
			} catch (Throwable e) {
				Logger.println("CountCollectorCustom", 10, e);
			}
		}

	}

	protected void warning(long lastRecvTime) {
		TcpRequestMgr tcpr = TcpRequestMgr.getInstance();
		SLog sb = new SLog();
		sb.red("id", "WARNING");
		sb.red("wait", CounterPack1.TRACE_WAITING_PACK_COUNT);
		if (tcpr.sendDropped1 > 0)
			sb.green("drop", tcpr.sendDropped1);
		sb.a("q1-size", tcpr.getSizeQue1());

		sb.red("last-recvtime", lastRecvTime);
		sb.green("localport", TcpSession.connection_localport);
		sb.green("pid", SysJMX.getProcessPID());
		Logger.println(sb.str());
	}

	/**
	 * Each task has its own try, so one failing task does not stop the rest from filling the pack.
	 */
	private void process(CounterPack1 pack) {
		for (int i = 0; i < tasks.size(); i++) {
			try {
				ICounterTask task = tasks.get(i);
				task.process(pack);
			} catch (Throwable t) {
				Logger.println("CountCollector", 10, t);
			}
		}
	}

	/**
	 * interval is in seconds. The first 2000 ms sleep moves past the boundary just reached; then
	 * it polls every 200 ms and returns when the current second is divisible by interval, e.g.
	 * 1005 for 5. A backward clock jump of 3000 ms or more is logged in red; smaller ones are
	 * logged only when timecheck_print_enabled.
	 */
	static void sleepx(int interval) {
		long lasttime = System.currentTimeMillis();
		ThreadUtil.sleep(2000);
		while (true) {
			long nowtime = System.currentTimeMillis();
			if (nowtime < lasttime) {
				if (lasttime - nowtime >= 3000)
					Logger.println("TIMECHECK", 10,
							AnsiPrint.red("fatal warning time-reverse " + (nowtime - lasttime) + "ms"));
				else if (Configure.getInstance().timecheck_print_enabled)
					Logger.println("TIMECHECK", 10, "warning time-reverse " + (nowtime - lasttime) + "ms");
			}
			lasttime = nowtime;
			long now = DateUtil.currentTime() / 1000;
			if (now == now / interval * interval) {
				return;
			}
			ThreadUtil.sleep(200);
		}
	}

	private CountCollector() {
	}

}
