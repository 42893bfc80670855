/*
 * Counts transactions, errors and time per referer and URL hash pair, capped by
 * stat_referer_max_count; new pairs past the cap are skipped.
 */
package valvadex.agent.stat;

import valvadex.agent.conf.ConfStat;

/**
 * Transactions per referer and URL.
 */
public class StatTranxReferer extends StatTable2 {
	private static StatTranxReferer instance;

	public static synchronized StatTranxReferer getInstance() {
		if (instance == null)
			instance = new StatTranxReferer();
		return instance;
	}

	StatTranxReferer() {
		super("tx-referer", "referer", "url");
	}

	int max() {
		return ConfStat.stat_referer_max_count;
	}
}
