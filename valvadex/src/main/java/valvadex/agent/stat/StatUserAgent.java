/*
 * Counts transactions per user-agent hash, up to stat_useragent_max_count distinct hashes per
 * interval; a new hash arriving at the cap is not counted.
 */
package valvadex.agent.stat;

import valvadex.agent.conf.ConfStat;

/**
 * Transactions per user agent.
 */
public class StatUserAgent extends StatTableCount {
	private static StatUserAgent instance;

	public static synchronized StatUserAgent getInstance() {
		if (instance == null)
			instance = new StatUserAgent();
		return instance;
	}

	StatUserAgent() {
		super("useragent", "userAgent");
	}

	int max() {
		return ConfStat.stat_useragent_max_count;
	}

	public void incUserAgent(int hash) {
		inc(hash);
	}
}
