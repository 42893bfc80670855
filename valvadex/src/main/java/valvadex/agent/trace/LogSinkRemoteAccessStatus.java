/*
 * Sends a RemoteAccess line for an outgoing call that got a good answer, at most once per
 * step.host within logsink_rt_ok_interval milliseconds; lastOk holds the time of each host's last
 * line.
 */
package valvadex.agent.trace;

import valvadex.agent.conf.ConfLogSink;
import valvadex.lang.step.HttpcStepX;
import valvadex.logsink.LineLog;
import valvadex.logsink.fw.LogSenderThread;
import valvadex.util.IntLongLinkedMap;

/**
 * Remote access lines of the log sink: a host that answered well, once per host and
 * logsink_rt_ok_interval.
 */
public class LogSinkRemoteAccessStatus {
	private static final IntLongLinkedMap lastOk = new IntLongLinkedMap();

	public static void httpOk(String host, HttpcStepX step) {
		if (!ConfLogSink.logsink_rt_httpc_ok_enabled || host == null) {
			return;
		}
		long now = System.currentTimeMillis();
		// The check and the update share one lock, so two calls to one host ending together send
		// one line. With an interval of 60000, last 10000 and now 50000, 40000 < 60000 and nothing
		// is sent.
		synchronized (lastOk) {
			Long last = lastOk.get(step.host);
			if (last != null && now - last < ConfLogSink.logsink_rt_ok_interval) {
				return;
			}
			lastOk.put(step.host, now);
		}
		LineLog line = new LineLog();
		line.category = "RemoteAccess";
		line.tags.put("type", "httpc");
		line.tags.put("host", host);
		line.content = "ok " + step.status + " " + step.elapsed + " ms";
		LogSenderThread.getInstance().add(line);
	}
}
