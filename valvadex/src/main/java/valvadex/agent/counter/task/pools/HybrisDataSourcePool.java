/*
 * Reads connection counts from pool objects recorded in ConPool under className, using reflection.
 * Each pool is keyed by the hash of its getID value, or by the class-name hash when that value is
 * null. Counts are added into the shared maps, and per-name detail is collected and sent once
 * after all pools have been read.
 */
package valvadex.agent.counter.task.pools;

import java.lang.ref.WeakReference;
import java.util.Enumeration;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfPool;
import valvadex.agent.control.ds.DBPoolClassUtil;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.ConPool;
import valvadex.util.HashUtil;
import valvadex.util.IntIntMap;
import valvadex.util.StringKeyLinkedMap;

public class HybrisDataSourcePool implements IConnPoolObject {

	/**
	 * Serves as both the ConPool lookup key and this parser's id(), so it must match the key under
	 * which pools were recorded.
	 */
	public static String className = "HbyrisDataSourcePool";

	static int classNameHash = HashUtil.hash(className);

	public String id() {
		return className;
	}

	public boolean process(IntIntMap db_num_active, IntIntMap db_num_idle) {
		// When disabled, the method returns before reading pools or touching the maps.
		if (ConfPool.hybris_pool_enabled == false)
			return false;

		// The override supplies a new CNT for each name that has no entry yet.
		StringKeyLinkedMap<CNT> detail = new StringKeyLinkedMap<CNT>() {
			protected CNT create(String key) {
				return new CNT();
			}
		};
		try {

			Enumeration<WeakReference<Object>> poolEnum = ConPool.getObjectEnum(className);
			while (poolEnum.hasMoreElements()) {
				Object pool = poolEnum.nextElement().get();
				// The pool behind this weak reference has been collected, so it is skipped.
				if (pool == null)
					continue;

				String name = PoolObjectReflect.getStringNoException(pool, "getID");
				int poolHash;
				if (name != null) {
					poolHash = HashUtil.hash(name);
					DataTextAgent.dbc(poolHash, name);
				} else {
					// When no name is available, the pool is reported under the class name.
					poolHash = classNameHash;
					name = className;
					DataTextAgent.dbc(classNameHash, className);
				}
				int act = PoolObjectReflect.getInt(pool, "getNumInUse");
				// the connections open and not handed out
				int idle = PoolObjectReflect.getInt(pool, "getNumPhysicalOpen") - act;
				db_num_active.add(poolHash, act);
				db_num_idle.add(poolHash, idle);
				if (ConfPool.pool_detail_enabled) {
					detail.intern(name).add(act, idle);
					if (ConfPool.debug_pool_detail_enabled) {
						Logger.println("DBPOOL", className + ": pool=" + name + " act=" + act + " idle=" + idle);
					}
				}
			}
			if (ConfPool.pool_detail_enabled) {
				// Detail is sent once, after all pools have been added to it.
				DBPoolClassUtil.poolDetail(className, detail);
			}

			return true;
		} catch (Throwable e) {
			// Any failure makes this cycle return false; the logged text names the flag that
			// disables this parser.
			Logger.println("HyrisDataSourcePool", 3600000, e + ",hotfix: hybris_pool_enabled=false");
			return false;
		}
	}

}
