/*
 * Counts transactions, errors and time per login and URL hash pair, packed into one long key, up
 * to stat_login_max_count pairs per interval.
 */
package valvadex.agent.stat;

import valvadex.agent.conf.ConfStat;

/**
 * Transactions per login and URL.
 */
public class StatTranxLogin extends StatTable2 {
	private static StatTranxLogin instance;

	public static synchronized StatTranxLogin getInstance() {
		if (instance == null)
			instance = new StatTranxLogin();
		return instance;
	}

	StatTranxLogin() {
		super("tx-login", "login", "url");
	}

	int max() {
		return ConfStat.stat_login_max_count;
	}
}
