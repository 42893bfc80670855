/*
 * Counts transactions per remote-IP hash, capped like StatRemoteIPURL by stat_ipurl_max_count; a
 * new hash arriving once the table is full is not counted.
 */
package valvadex.agent.stat;

import valvadex.agent.conf.ConfStat;

/**
 * Transactions per remote IP.
 */
public class StatRemoteIp extends StatTableCount {
	private static StatRemoteIp instance;

	public static synchronized StatRemoteIp getInstance() {
		if (instance == null)
			instance = new StatRemoteIp();
		return instance;
	}

	StatRemoteIp() {
		super("remote-ip", "ip");
	}

	int max() {
		return ConfStat.stat_ipurl_max_count;
	}

	public void incRemoteIp(int hash) {
		inc(hash);
	}
}
