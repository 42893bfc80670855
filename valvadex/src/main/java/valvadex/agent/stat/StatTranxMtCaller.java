/*
 * Keeps a TimeCount per combination of caller_pcode, caller_okind, caller_spec, caller_url and
 * url, and sends each combination as eight columns per interval.
 */
package valvadex.agent.stat;

import java.util.Objects;

import valvadex.agent.conf.ConfStat;
import valvadex.lang.pack.TimeCount;

/**
 * Transactions per calling agent group, caller spec and URL, and this URL.
 */
public class StatTranxMtCaller extends StatTable<StatTranxMtCaller.KEY, TimeCount> {
	private static StatTranxMtCaller instance;

	public static synchronized StatTranxMtCaller getInstance() {
		if (instance == null)
			instance = new StatTranxMtCaller();
		return instance;
	}

	/**
	 * The key is mutable: its fields must not change after it is passed to getService, or the
	 * table can no longer find it by hash.
	 */
	public static class KEY {
		public long caller_pcode;
		public int caller_okind, caller_spec, caller_url, url;

		public int hashCode() {
			return Objects.hash(caller_pcode, caller_okind, caller_spec, caller_url, url);
		}

		public boolean equals(Object o) {
			if (!(o instanceof KEY))
				return false;
			KEY k = (KEY) o;
			return caller_pcode == k.caller_pcode && caller_okind == k.caller_okind && caller_spec == k.caller_spec
					&& caller_url == k.caller_url && url == k.url;
		}
	}

	StatTranxMtCaller() {
		super("tx-caller", "caller_pcode", "caller_okind", "caller_spec", "caller_url", "url", "count", "error",
				"time");
	}

	/**
	 * Shares stat_tx_max_count with StatTranx as its cap.
	 */
	int max() {
		return ConfStat.stat_tx_max_count;
	}

	public TimeCount getService(KEY key) {
		return intern(key);
	}

	void row(KEY k, TimeCount v, long[] r) {
		long[] x = { k.caller_pcode, k.caller_okind, k.caller_spec, k.caller_url, k.url, v.count, v.error, v.time };
		System.arraycopy(x, 0, r, 0, x.length);
	}
}
