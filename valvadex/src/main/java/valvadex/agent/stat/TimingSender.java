/*
 * A single daemon thread wakes every second and checks whether the current time unit has advanced.
 * The unit is one minute or five minutes, depending on configuration. When it advances, the thread
 * either makes each statistics collector send its data, stamped with a minute-aligned time, or
 * clears every collector if statistics are disabled. startInstance creates and starts the thread
 * once.
 */
package valvadex.agent.stat;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfStat;
import valvadex.agent.net.TcpSession;
import valvadex.agent.util.ThreadNameUtil;
import valvadex.lang.slog.SLog;
import valvadex.util.DateUtil;
import valvadex.util.ThreadUtil;

public class TimingSender extends Thread {

	private static TimingSender instance;

	public static synchronized TimingSender startInstance() {
		if (instance == null) {
			instance = new TimingSender();
			// Daemon, so this thread does not keep the JVM alive.
			instance.setDaemon(true);
			instance.start();
			ThreadNameUtil.valvadex(instance);
		}

		return instance;
	}

	@Override
	public void run() {
		// Starts from the current unit, so the first flush waits for the next boundary instead of
		// firing at startup.
		long lastUnit = ConfStat.stat_1m_enabled ? DateUtil.getMinUnit(DateUtil.currentTime())
				: DateUtil.getFiveMinUnit(DateUtil.currentTime());
		while (true) {
			ThreadUtil.sleep(1000);

			// The granularity flag is read on every pass, so changing it takes effect without a
			// restart.
			long nowUnit = ConfStat.stat_1m_enabled ? DateUtil.getMinUnit(DateUtil.currentTime())
					: DateUtil.getFiveMinUnit(DateUtil.currentTime());
			if (lastUnit >= nowUnit)
				continue;
			lastUnit = nowUnit;
			try {
				// Rounds down to the whole minute. For example, 125500 ms becomes 120000.
				long now = DateUtil.now() / 60000 * 60000;
				if (ConfStat.stat_enabled) {
					// Logs collector sizes before send empties them.
					if (ConfStat.debug_stat_enabled) {
						log();
					}

					StatTranx.getInstance().send(now);
					StatTranxDomain.getInstance().send(now);
					StatTranxMtCaller.getInstance().send(now);
					StatTranxLogin.getInstance().send(now);
					StatTranxReferer.getInstance().send(now);

					StatSql.getInstance().send(now);
					StatHttpc.getInstance().send(now);

					StatError.getInstance().send(now);
					StatRemoteIp.getInstance().send(now);
					StatRemoteIPURL.getInstance().send(now);
					StatTranxStatus.getInstance().send(now);
					StatUserAgent.getInstance().send(now);

				} else {
					StatTranx.getInstance().clear();
					StatTranxDomain.getInstance().clear();
					StatTranxMtCaller.getInstance().clear();

					StatSql.getInstance().clear();
					StatHttpc.getInstance().clear();
					StatError.getInstance().clear();
					StatRemoteIp.getInstance().clear();
					StatRemoteIPURL.getInstance().clear();
					StatUserAgent.getInstance().clear();

					StatTranxLogin.getInstance().clear();
					StatTranxReferer.getInstance().clear();
					StatTranxStatus.getInstance().clear();
				}

				// Pauses 30 seconds after each flush before polling again.
				ThreadUtil.sleep(30 * 1000);
			} catch (Throwable e) {
				// Throwable is caught so a failing collector cannot end the loop.
				Logger.println("stat-error", 0, e.getMessage(), e);
			}
		}
	}

	/**
	 * Writes one log line with the TCP session state and the entry count of each collector.
	 */
	protected void log() {
		SLog sb = new SLog();
		sb.append("id", "Send-stat-packs");
		sb.a("tcp", TcpSession.getInstance().isOpen() ? "isOpen" : "isClosed");

		sb.a("tx", StatTranx.getInstance().size());
		sb.a("error", StatError.getInstance().size());
		sb.a("sql", StatSql.getInstance().size());
		sb.a("httpc", StatHttpc.getInstance().size());
		sb.a("caller", StatTranxMtCaller.getInstance().size());
		sb.a("domain", StatTranxDomain.getInstance().size());
		sb.a("login", StatTranxLogin.getInstance().size());
		sb.a("referer", StatTranxReferer.getInstance().size());
		sb.a("remoteIp", StatRemoteIp.getInstance().size());
		sb.a("status", StatTranxStatus.getInstance().size());
		sb.a("userAgent", StatUserAgent.getInstance().size());
		Logger.println(sb.green());
	}
}
