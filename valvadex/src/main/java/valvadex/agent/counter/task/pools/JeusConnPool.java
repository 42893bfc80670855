package valvadex.agent.counter.task.pools;

public class JeusConnPool extends PoolObjectReflect {
	// JEUS: its JDBC connection pool.
	public JeusConnPool() {
		super("JeusConnPool", "getConnectionPoolId", "getActiveConnectionCount", "getIdleConnectionCount");
	}
}
