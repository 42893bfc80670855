package valvadex.agent.counter.task.pools;

public class TomcatConnnPool extends PoolObjectReflect {
	// Tomcat JDBC: DataSource, read through getPool, which is null once closed, since
	// getNumActive would start a closed pool again.
	public TomcatConnnPool() {
		super("TomcatConnnPool", "getUrl", "getPool.getActive", "getPool.getIdle");
	}
}
