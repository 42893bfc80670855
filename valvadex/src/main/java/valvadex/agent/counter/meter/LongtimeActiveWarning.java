/*
 * Runs a daemon thread that every 10 seconds counts the active trace contexts past their own red
 * time and raises an alert when the count reaches the configured limit, with alerts at least 60
 * seconds apart. getInstance starts the thread on its first call.
 */
package valvadex.agent.counter.meter;

import java.util.Enumeration;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.trace.Alert;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.util.ThreadUtil;

/**
 * Warns, at most once a minute, while long_active_alert_limit or more transactions run past their
 * red time.
 */
public class LongtimeActiveWarning extends Thread {
	private static LongtimeActiveWarning instance;

	public static synchronized LongtimeActiveWarning getInstance() {
		if (instance == null) {
			instance = new LongtimeActiveWarning();
			instance.setName("ValvaDex-LongtimeActiveWarning");
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	public void run() {
		Configure conf = Configure.getInstance();
		// last starts at 0, so the first pass at or over the limit alerts at once.
		long last = 0;
		while (true) {
			ThreadUtil.sleep(10000);
			try {
				int n = 0;
				for (Enumeration<TraceContext> en = TraceContextManager.getContextEnumeration(); en.hasMoreElements();) {
					TraceContext ctx = en.nextElement();
					if (ctx.getElapsedTime() >= ctx.trace_active_transaction_red_time)
						n++;
				}
				long now = System.currentTimeMillis();
				// A limit of 0 or less turns the alert off; e.g. with limit 5, six slow contexts
				// raise an alert, and a pass 50 seconds later stays silent even if the count is
				// still high.
				if (conf.long_active_alert_limit > 0 && n >= conf.long_active_alert_limit && now - last >= 60000) {
					last = now;
					Alert.event("LONGTIME_ACTIVE_TX", 20, n + " transactions running past their red time");
				}
			} catch (Throwable t) {
				Logger.println("LongtimeActive", 10, t);
			}
		}
	}
}
