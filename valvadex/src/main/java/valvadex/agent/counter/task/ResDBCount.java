package valvadex.agent.counter.task;

import valvadex.agent.counter.ICounterTask;
import valvadex.agent.counter.task.hikari.HikariPoolCollector;
import valvadex.agent.counter.task.pools.DBConCountCollectorThread;
import valvadex.lang.pack.CounterPack1;
import valvadex.util.IntEnumer;
import valvadex.util.IntIntMap;

/**
 * Pool connections by pool hash: the last round of DBConCountCollectorThread, then the Hikari
 * pools.
 */
public class ResDBCount implements ICounterTask {
	public void process(CounterPack1 p) {
		DBConCountCollectorThread t = DBConCountCollectorThread.getInstance();
		p.db_num_active = copy(t.db_num_active);
		p.db_num_idle = copy(t.db_num_idle);
		// Must run after the copies, which would otherwise replace what it wrote.
		HikariPoolCollector.process(p);
	}

	// HikariPoolCollector writes into the pack's maps, which must not be the thread's own.
	private static IntIntMap copy(IntIntMap m) {
		// No round yet leaves the pack field null.
		if (m == null)
			return null;
		IntIntMap c = new IntIntMap(7, 1.0f);
		for (IntEnumer en = m.keys(); en.hasMoreElements();) {
			int k = en.nextInt();
			c.put(k, m.get(k));
		}
		return c;
	}
}
