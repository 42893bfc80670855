/*
 * Holds back repeat alerts per place and error class, keeping a TIMECNT in a table capped at 1000
 * entries; reset drops entries with no recent errors.
 */
package valvadex.agent.trace.exception;

import java.util.Enumeration;

import valvadex.agent.stat.ErrorArg;
import valvadex.agent.trace.Alert;
import valvadex.util.BitUtil;
import valvadex.util.HashUtil;
import valvadex.util.LongKeyLinkedMap;

/**
 * Lets one alert per place and error class through per exception_alert_ignore_reset_time, and
 * counts the ones held back; the next alert tells how many.
 */
class AlertLimit {
	final LongKeyLinkedMap<ExceptionAlert.TIMECNT> table = new LongKeyLinkedMap<ExceptionAlert.TIMECNT>(1024,
			0.75f) {
		@Override
		protected ExceptionAlert.TIMECNT create(long key) {
			return new ExceptionAlert.TIMECNT();
		}
	}.setMax(1000);

	void alert(int hash, String title, ErrorArg a, String where) {
		long now = System.currentTimeMillis();
		// The key joins the place hash with the hash of the error class; intern makes a new
		// TIMECNT the first time a key is seen.
		ExceptionAlert.TIMECNT t = table.intern(BitUtil.composite(hash, HashUtil.hash(a.className)));
		// The data time is set even for a held-back alert, so reset keeps an entry that still gets
		// errors.
		t.last_data_time = now;
		// With a reset time of 300000, an alert at 120000 after one at 0 is counted; one at 310000
		// goes out with "N more since the last alert".
		if (t.last_alert_time != 0 && now - t.last_alert_time < ExceptionAlert.conf.exception_alert_ignore_reset_time) {
			t.ignored++;
			return;
		}
		String msg = where + "\n" + (a.className == null ? "" : a.className + ": ") + a.message + "\ntxid="
				+ a.txid;
		if (t.ignored > 0)
			msg += "\n" + t.ignored + " more since the last alert";
		t.last_alert_time = now;
		t.ignored = 0;
		Alert.event(title, a.level, msg);
	}

	/**
	 * Entries with no error since base are removed.
	 */
	void reset(long base) {
		Enumeration<LongKeyLinkedMap.LongKeyLinkedEntry<ExceptionAlert.TIMECNT>> en = table.entries();
		while (en.hasMoreElements()) {
			LongKeyLinkedMap.LongKeyLinkedEntry<ExceptionAlert.TIMECNT> e = en.nextElement();
			if (e.getValue().last_data_time < base)
				table.remove(e.getKey());
		}
	}
}
