package valvadex.agent.counter.task.pools;

public class JBossConnPool extends PoolObjectReflect {
	// JBoss: JBossManagedConnectionPool; the available count stands for idle.
	public JBossConnPool() {
		super("JBossConnPool", "getPoolJndiName", "getInUseConnectionCount", "getAvailableConnectionCount");
	}
}
