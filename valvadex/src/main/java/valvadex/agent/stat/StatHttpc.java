/*
 * Counts outgoing HTTP calls, summing elapsed time and errors per key of service, URL, host and
 * port hashes, in a table that StatTable caps and sends each interval.
 */
package valvadex.agent.stat;

import valvadex.agent.conf.ConfStat;
import valvadex.lang.pack.TimeCount;

/**
 * Outgoing HTTP calls per service, URL, host and port.
 */
public class StatHttpc extends StatTable<StatHttpc.Key, TimeCount> {
	private static StatHttpc instance;

	public static synchronized StatHttpc getInstance() {
		if (instance == null)
			instance = new StatHttpc();
		return instance;
	}

	record Key(int service, int url, int host, int port) {
	}

	StatHttpc() {
		super("httpc", "service", "url", "host", "port", "count", "error", "time");
	}

	int max() {
		return ConfStat.stat_httpc_max_count;
	}

	public void addHttpcTime(int service, int url, int host, int port, int elapsed, boolean error) {
		// Null once the table is full and the key is new, so that call goes uncounted.
		TimeCount tc = intern(new Key(service, url, host, port));
		if (tc != null) {
			tc.count++;
			tc.time += elapsed;
			if (error)
				tc.error++;
		}
	}

	void row(Key k, TimeCount v, long[] r) {
		// Values follow the constructor's seven column names, in the same order.
		long[] x = { k.service, k.url, k.host, k.port, v.count, v.error, v.time };
		System.arraycopy(x, 0, r, 0, x.length);
	}
}
