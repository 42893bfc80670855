/*
 * Counts transactions per pair of status code and URL hash in a bounded map of TimeCount entries,
 * and once per flush turns the collected counts into a single statistics pack. Callers get a
 * TimeCount from getService and update it in place. send swaps in an empty map before it reads the
 * old one, so new counts go to the fresh map while the old one is packed. The entry cap follows
 * the configured maximum and is re-applied whenever configuration changes.
 */
package valvadex.agent.stat;

import java.util.Enumeration;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfStat;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.data.ZipPackThread;
import valvadex.lang.conf.ConfObserver;
import valvadex.lang.pack.PackEnum;
import valvadex.lang.pack.StatGeneralPack;
import valvadex.lang.pack.TimeCount;
import valvadex.util.BitUtil;
import valvadex.util.IntList;
import valvadex.util.LongKeyLinkedMap;
import valvadex.util.LongList;

public class StatTranxStatus {
	private static StatTranxStatus instance;

	public static synchronized StatTranxStatus getInstance() {
		if (instance == null) {
			instance = new StatTranxStatus();
		}

		return instance;
	}

	final private int TABLE_MAX_SIZE = 10000;

	/**
	 * Built with room for TABLE_MAX_SIZE entries plus one at load factor 1.0. The constructor
	 * replaces this cap with the configured limit.
	 */
	private LongKeyLinkedMap<TimeCount> table = new LongKeyLinkedMap<TimeCount>(TABLE_MAX_SIZE + 1, 1.0f) {
		@Override
		protected TimeCount create(long key) {
			return new TimeCount();
		}
	}.setMax(TABLE_MAX_SIZE);

	public StatTranxStatus() {
		table.setMax(ConfStat.stat_status_url_max_count);
		ConfObserver.add("StatTranxStatus", new Runnable() {
			public void run() {
				table.setMax(ConfStat.stat_status_url_max_count);
			}
		});
	}

	public TimeCount getService(int status, int urlhash) {
		// Status goes in the high half of the long key and urlhash in the low half. send splits
		// them back apart with getHigh and getLow.
		long key = BitUtil.composite(status, urlhash);
		// Below the limit, intern creates a missing entry. At or above it, only a lookup is made,
		// so no new pair gets a counter.
		if (table.size() < ConfStat.stat_status_url_max_count) {
			return table.intern(key);
		} else {
			return table.get(key);
		}
	}

	protected void send(long now) {
		if (table.size() == 0)
			return;
		try {
			// Keeps the old map for reading while the field points to a new empty map that takes
			// later updates.
			LongKeyLinkedMap<TimeCount> currTable = table;
			// The new map gets capacity for at least 10000 entries, even when the configured limit
			// is smaller.
			int sz = Math.max(TABLE_MAX_SIZE, ConfStat.stat_status_url_max_count);
			table = new LongKeyLinkedMap<TimeCount>(sz + 1, 1.0f) {
				@Override
				protected TimeCount create(long key) {
					return new TimeCount();
				}
			}.setMax(ConfStat.stat_status_url_max_count);

			// The five lists are parallel: index i of each describes the same status and URL pair.
			IntList status = new IntList(currTable.size());
			IntList url = new IntList(currTable.size());
			IntList count = new IntList(currTable.size());
			IntList error = new IntList(currTable.size());
			LongList time = new LongList(currTable.size());

			Enumeration<LongKeyLinkedMap.LongKeyLinkedEntry<TimeCount>> en = currTable.entries();
			while (en.hasMoreElements()) {
				LongKeyLinkedMap.LongKeyLinkedEntry<TimeCount> ent = en.nextElement();
				long k = ent.getKey();
				TimeCount v = ent.getValue();
				status.add(BitUtil.getHigh(k));
				url.add(BitUtil.getLow(k));
				count.add(v.count);
				error.add(v.error);
				time.add(v.time);
			}

			StatGeneralPack out;
			if (ConfStat.stat_1m_enabled) {
				out = new StatGeneralPack(PackEnum.STAT_GENERAL_1M);
				// A one-minute pack starts one minute before now. For example, now = 120000 gives
				// dataStartTime = 60000.
				out.dataStartTime = now - 60000L;
			} else {
				out = new StatGeneralPack();
			}
			out.put("status", status);
			out.put("url", url);
			out.put("count", count);
			out.put("error", error);
			out.put("time", time);
			out.id = "status-url";
			out.time = now;

			System.out.println("out=" + out);

			// Either queued on the zip thread for compression or sent directly.
			if (ConfStat.stat_zip_enabled)
				ZipPackThread.getInstance().add(out);
			else
				DataPackSender.send(out);
		} catch (Exception e) {
			// Any exception is logged at level 10 and not rethrown, so the timer thread keeps
			// running.
			Logger.println("STATUS-URL", 10, e.toString());
		}
	}

	protected void clear() {
		table.clear();
	}

	public int size() {
		return table.size();
	}
}
