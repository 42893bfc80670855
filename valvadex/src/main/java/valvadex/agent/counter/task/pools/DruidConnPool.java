package valvadex.agent.counter.task.pools;

public class DruidConnPool extends PoolObjectReflect {
	// Druid: DruidDataSource; the pooling count is its idle connections.
	public DruidConnPool() {
		super("DruidConnPool", "getUrl", "getActiveCount", "getPoolingCount");
	}
}
