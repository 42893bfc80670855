/*
 * Counts transactions, errors and time per pair of requested-host and URL hashes, capped by
 * stat_domain_max_count; pairs beyond the cap are not recorded.
 */
package valvadex.agent.stat;

import valvadex.agent.conf.ConfStat;

/**
 * Transactions per requested host and URL.
 */
public class StatTranxDomain extends StatTable2 {
	private static StatTranxDomain instance;

	public static synchronized StatTranxDomain getInstance() {
		if (instance == null)
			instance = new StatTranxDomain();
		return instance;
	}

	StatTranxDomain() {
		super("tx-domain", "domain", "url");
	}

	int max() {
		return ConfStat.stat_domain_max_count;
	}
}
