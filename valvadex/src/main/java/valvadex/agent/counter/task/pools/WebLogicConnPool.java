package valvadex.agent.counter.task.pools;

public class WebLogicConnPool extends PoolObjectReflect {
	// WebLogic: its resource pool; reserved connections are the active ones.
	public WebLogicConnPool() {
		// Pools are named by getName, not by a URL.
		super("WebLogicConnPool", "getName", "getNumReserved", "getNumAvailable");
	}
}
