package valvadex.agent.counter.task.pools;

public class BasicDataSourcePool extends PoolObjectReflect {
	// Apache Commons DBCP (1 and 2, and Tomcat's copy of it): BasicDataSource.
	public BasicDataSourcePool() {
		// The id must match the key ConPool files these pools under.
		super("BasicDataSourcePool", "getUrl", "getNumActive", "getNumIdle");
	}
}
