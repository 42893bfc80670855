package valvadex.agent.stat;

import java.util.Enumeration;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfStat;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.data.ZipPackThread;
import valvadex.lang.pack.PackEnum;
import valvadex.lang.pack.StatGeneralPack;
import valvadex.lang.pack.TimeCount;
import valvadex.util.LinkedMap;
import valvadex.util.LongList;

/**
 * A size-capped statistics table, swapped for a fresh one and sent as one StatGeneralPack per
 * interval, one column per name in cols. Columns go as LongList: on the wire an int and a long
 * value are the same.
 */
abstract class StatTable<K, V> {
	private final String id;
	private final String[] cols;
	private LinkedMap<K, V> table = newTable();

	StatTable(String id, String... cols) {
		this.id = id;
		this.cols = cols;
	}

	abstract int max();

	/** Fills r with one row, in the order of cols. */
	abstract void row(K key, V v, long[] r);

	@SuppressWarnings("unchecked")
	V create(K key) {
		// The default value is a TimeCount. A table with another value type must override this, as
		// StatTranx does, or the unchecked cast fails where the value is used.
		return (V) new TimeCount();
	}

	private LinkedMap<K, V> newTable() {
		return new LinkedMap<K, V>() {
			@Override
			protected V create(K key) {
				return StatTable.this.create(key);
			}
		};
	}

	V intern(K key) {
		// Read once, so a swap by send cannot split the size check from the lookup.
		LinkedMap<K, V> t = table;
		// At the cap, only keys already present are looked up, so the table stops growing.
		return t.size() < max() ? t.intern(key) : t.get(key);
	}

	protected void send(long now) {
		// An empty interval sends nothing.
		if (table.size() == 0)
			return;
		try {
			// Recording goes to the fresh table while the old one is packed.
			LinkedMap<K, V> cur = table;
			table = newTable();
			LongList[] c = new LongList[cols.length];
			for (int i = 0; i < c.length; i++)
				c[i] = new LongList(cur.size());
			// r is reused for every row, so row must set every column each time.
			long[] r = new long[cols.length];
			Enumeration<LinkedMap.LinkedEntry<K, V>> en = cur.entries();
			while (en.hasMoreElements()) {
				LinkedMap.LinkedEntry<K, V> e = en.nextElement();
				row(e.getKey(), e.getValue(), r);
				for (int i = 0; i < c.length; i++)
					c[i].add(r[i]);
			}
			StatGeneralPack out;
			if (ConfStat.stat_1m_enabled) {
				out = new StatGeneralPack(PackEnum.STAT_GENERAL_1M);
				// The one-minute pack covers the minute up to now, e.g. now=180000 starts at
				// 120000.
				out.dataStartTime = now - 60000L;
			} else {
				out = new StatGeneralPack();
			}
			for (int i = 0; i < c.length; i++)
				out.put(cols[i], c[i]);
			out.id = id;
			out.time = now;
			if (ConfStat.stat_zip_enabled)
				ZipPackThread.getInstance().add(out);
			else
				DataPackSender.send(out);
		} catch (Exception e) {
			// A failure loses the interval's counts, since the old table is already detached.
			Logger.println(id, 10, e.toString());
		}
	}

	protected void clear() {
		table.clear();
	}

	public int size() {
		return table.size();
	}
}
