package valvadex.agent.counter.task.pools;

public class TomcatConnPool extends PoolObjectReflect {
	// Tomcat JDBC: DataSource, read through getPool, which is null once closed, since
	// getNumActive would start a closed pool again.
	public TomcatConnPool() {
		// Matched against ConPool keys exactly as spelled here.
		super("TomcatConnnPool", "getUrl", "getPool.getActive", "getPool.getIdle");
	}
}
