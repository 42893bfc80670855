/*
 * Keeps count, error and time per pair of remote-IP and URL hashes, both packed into one long key
 * by StatTable2.
 */
package valvadex.agent.stat;

import valvadex.agent.conf.ConfStat;

/**
 * Transactions per remote IP and URL.
 */
public class StatRemoteIPURL extends StatTable2 {
	private static StatRemoteIPURL instance;

	public static synchronized StatRemoteIPURL getInstance() {
		if (instance == null)
			instance = new StatRemoteIPURL();
		return instance;
	}

	StatRemoteIPURL() {
		super("ip-url", "ip", "url");
	}

	int max() {
		return ConfStat.stat_ipurl_max_count;
	}
}
