package valvadex.agent.counter.task.pools;

public class MyDataSource extends PoolObjectReflect {
	// MyBatis: PooledDataSource and its pool state.
	public MyDataSource() {
		super("MyDataSource", "getUrl", "getPoolState.getActiveConnectionCount", "getPoolState.getIdleConnectionCount");
	}
}
