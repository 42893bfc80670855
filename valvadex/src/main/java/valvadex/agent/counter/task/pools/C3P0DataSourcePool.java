package valvadex.agent.counter.task.pools;

public class C3P0DataSourcePool extends PoolObjectReflect {
	// c3p0: ComboPooledDataSource, counts of the default user.
	public C3P0DataSourcePool() {
		super("C3P0DataSourcePool", "getJdbcUrl", "getNumBusyConnectionsDefaultUser", "getNumIdleConnectionsDefaultUser");
	}
}
