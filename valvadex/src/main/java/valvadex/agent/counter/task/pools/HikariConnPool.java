package valvadex.agent.counter.task.pools;

import valvadex.agent.counter.task.hikari.HikariPoolStat;

public class HikariConnPool extends PoolObjectReflect {
	// HikariCP: HikariDataSource, by pool name as HikariPoolCollector names it.
	public HikariConnPool() {
		// Dotted names are chained getters: getHikariPoolMXBean, then getActiveConnections on its
		// result.
		super("HikariConnPool", "getPoolName", "getHikariPoolMXBean.getActiveConnections",
				"getHikariPoolMXBean.getIdleConnections");
	}

	// A pool that takes our tracker factory is counted by HikariPoolCollector from then on.
	protected boolean countedElsewhere(Object pool) {
		// Also true for an already registered pool, so such a pool is skipped on every later
		// cycle.
		return HikariPoolStat.regist(pool);
	}
}
