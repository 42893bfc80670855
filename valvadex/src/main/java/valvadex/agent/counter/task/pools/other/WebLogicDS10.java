package valvadex.agent.counter.task.pools.other;

import valvadex.util.IntIntMap;

/**
 * The JDBC data source runtimes WebLogic 10 and later publish in JMX.
 */
public class WebLogicDS10 {
	public static void process(IntIntMap db_num_active, IntIntMap db_num_idle) {
		// Same reading with WebLogic's capitalised keys; NumAvailable stands for idle.
		TomcatDataSource.read("com.bea:Type=JDBCDataSourceRuntime,*", "Name", "ActiveConnectionsCurrentCount",
				"NumAvailable", db_num_active, db_num_idle);
	}
}
