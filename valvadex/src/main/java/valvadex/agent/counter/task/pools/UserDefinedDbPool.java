package valvadex.agent.counter.task.pools;

import valvadex.util.IntIntMap;

/**
 * Pools of no known library, filed under their class name, read by the usual getter names.
 */
public class UserDefinedDbPool {
	public static void process(String key, IntIntMap db_num_active, IntIntMap db_num_idle) {
		// A fresh reader per call; the key doubles as the fallback pool name.
		new PoolObjectReflect(key, "getUrl", "getNumActive", "getNumIdle").process(db_num_active, db_num_idle);
	}
}
