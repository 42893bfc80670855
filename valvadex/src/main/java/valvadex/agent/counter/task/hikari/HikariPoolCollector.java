/*
 * Publishes connection-pool statistics for pools that register themselves by id, each held only
 * through a weak reference so a discarded pool can still be garbage collected. On every counter
 * cycle, process() walks a snapshot of the registered ids and drops entries whose pool has been
 * collected. For each live pool it writes active and idle counts, keyed by the hash of the pool
 * id, into the counter pack. Depending on ConfPool flags, it also sends one "db_pool_detail" pack
 * per pool and, after the loop, one "hikari_pool" pack whose parallel lists carry a column per
 * metric and an element per pool.
 */
package valvadex.agent.counter.task.hikari;

import java.lang.ref.WeakReference;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.agent.conf.ConfPool;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.data.DataTextAgent;
import valvadex.lang.pack.CounterPack1;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.value.ListValue;
import valvadex.util.DateUtil;
import valvadex.util.HashUtil;
import valvadex.util.IntIntMap;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.StringUtil;

public class HikariPoolCollector {
	static Configure conf = Configure.getInstance();
	/**
	 * Registry shared by regist() and process(), keyed by pool id and capped at 1000 entries by
	 * setMax.
	 */
	static StringKeyLinkedMap<WeakReference<IHikariPool>> table = new StringKeyLinkedMap<WeakReference<IHikariPool>>().setMax(1000);

	public static void regist(String id, IHikariPool pool) {
		// Registering an id that is already present replaces the earlier reference for that id.
		table.put(id, new WeakReference<IHikariPool>(pool));
	}

	public static void process(CounterPack1 p) {

		// With nothing registered the counter pack is left untouched and no pack is sent.
		if (table.size() == 0) {
			return;
		}

		// The maps are created only when absent, so counts already placed in the pack by other
		// code are kept; put below then overwrites any existing value for the same hash.
		if (p.db_num_active == null) {
			p.db_num_active = new IntIntMap(7, 1.0f);
		}

		if (p.db_num_idle == null) {
			p.db_num_idle = new IntIntMap(7, 1.0f);
		}
		
		// per-pool values for the "hikari_pool" pack; times are sent in milliseconds
		ListValue nameListValue = new ListValue();
		ListValue totalConnectionListValue = new ListValue();
		ListValue activeConnectionListValue = new ListValue();
		ListValue idleConnectionListValue = new ListValue();
		ListValue threadsAwaitingConnectionListValue = new ListValue();
		ListValue maximumPoolSizeListValue = new ListValue();
		ListValue minimumIdleListValue = new ListValue();
		
		ListValue connectionTimeoutCounterListValue = new ListValue();
		ListValue connectionCreatedTimeListValue = new ListValue();
		ListValue connectionUsageTimeListValue = new ListValue();
		ListValue connectionAcquiredTimeListValue = new ListValue();
		ListValue connectionTimeoutListValue = new ListValue();

		// The loop runs over an array of the keys, so removing collected entries inside it does
		// not alter the sequence being iterated.
		String[] poolNames = table.keyArray();
		for (String poolName : poolNames) {
			WeakReference<IHikariPool> wk = table.get(poolName);

			IHikariPool pool = wk.get();
			if (pool == null) {
				// The pool has been garbage collected, so its entry is dropped and it reports
				// nothing this cycle.
				table.remove(poolName);

			} else {
				
				int poolHash = HashUtil.hash(poolName);
				// Pairs the hash with its text so receivers of the hash-keyed counts can show the
				// pool id.
				DataTextAgent.dbc(poolHash, poolName);
				
				int act = pool.getActiveCount();
				int idle = pool.getIdleCount();
				p.db_num_active.put(poolHash, act);
				p.db_num_idle.put(poolHash, idle);
				
				if(ConfPool.metric_hikari_pool_enabled) {
					int totalConnections = pool.getTotalConnections();
					int idleConnections = pool.getIdleConnections();
					int activeConnections = pool.getActiveConnections();
					int threadsAwaitingConnection = pool.getThreadsAwaitingConnection();
					int maximumPoolSize = pool.getMaximumPoolSize();
					int minimumIdle = pool.getMinimumIdle();
					int connectionTimeoutCounter = pool.getConnectionTimeoutCounter();
					
					// Dividing by 1,000,000 yields milliseconds with truncation, e.g. 2,750,000
					// becomes 2.
					long connectionCreatedTime = pool.getConnectionCreatedTime() / 1000000L; 
					long connectionUsageTime = pool.getConnectionUsageTime() / 1000000L; 
					long connectionAcquiredTime = pool.getConnectionAcquiredTime() / 1000000L; 
					long connectionTimeout = pool.getConnectionTimeout() / 1000000L;
					// Runs only after all the getters above, so the values captured are the ones
					// present before initializeStats() is called.
					pool.initializeStats();
					
					// All twelve lists are appended together for each pool, so index i refers to
					// the same pool in every list.
					nameListValue.add(poolName);
					totalConnectionListValue.add(totalConnections);
					activeConnectionListValue.add(activeConnections);
					idleConnectionListValue.add(idleConnections);
					maximumPoolSizeListValue.add(maximumPoolSize);
					minimumIdleListValue.add(minimumIdle);
					
					threadsAwaitingConnectionListValue.add(threadsAwaitingConnection);
					connectionTimeoutCounterListValue.add(connectionTimeoutCounter);
					connectionCreatedTimeListValue.add(connectionCreatedTime);
					connectionUsageTimeListValue.add(connectionUsageTime);
					connectionAcquiredTimeListValue.add(connectionAcquiredTime);
					connectionTimeoutListValue.add(connectionTimeout);
				}
				
				if (ConfPool.pool_detail_enabled) {
					
					
					TagCountPack pk = new TagCountPack();
					pk.category = "db_pool_detail";
					// Rounds down to a 5-second boundary, e.g. 1,000,012,345 becomes
					// 1,000,010,000.
					pk.time = (DateUtil.now() / 5000) * 5000;

					if (StringUtil.isNotEmpty(conf.OKIND_NAME)) {
						pk.putTag("okindName", conf.OKIND_NAME);
					}
					if (StringUtil.isNotEmpty(conf.ONODE_NAME)) {
						pk.putTag("onodeName", conf.ONODE_NAME);
					}
					pk.putTag("oname", SecurityMaster.getInstance().ONAME);

					pk.putTag("pool", poolName);
					pk.putTag("class", "HikariPool");
					pk.put("act", act);
					pk.put("idle", idle);

					DataPackSender.send(pk);
				}
			}
		}
		
		// This pack is sent whenever the flag is on, including when every registered pool was
		// collected and the lists are empty.
		if(ConfPool.metric_hikari_pool_enabled) {
			TagCountPack pk = new TagCountPack();
			pk.category = "hikari_pool";
			pk.time = (DateUtil.now() / 5000) * 5000;

			if (StringUtil.isNotEmpty(conf.OKIND_NAME)) {
				pk.putTag("okindName", conf.OKIND_NAME);
			}
			if (StringUtil.isNotEmpty(conf.ONODE_NAME)) {
				pk.putTag("onodeName", conf.ONODE_NAME);
			}
			pk.putTag("oname", SecurityMaster.getInstance().ONAME);
			
			pk.put("poolName", nameListValue);
			pk.put("totalConnection", totalConnectionListValue);
			pk.put("activeConnection", activeConnectionListValue);
			pk.put("idleConnection", idleConnectionListValue);
			pk.put("maximumPoolSize", maximumPoolSizeListValue);
			pk.put("minimumIdle", minimumIdleListValue);
			
			pk.put("threadsAwaitingConnection", threadsAwaitingConnectionListValue);
			pk.put("connectionTimeoutCounter", connectionTimeoutCounterListValue);
			pk.put("connectionCreatedTime", connectionCreatedTimeListValue);
			pk.put("connectionUsageTime", connectionUsageTimeListValue);
			pk.put("connectionAcquiredTime", connectionAcquiredTimeListValue);
			pk.put("connectionTimeout", connectionTimeoutListValue);
			
			if (ConfPool.debug_metric_hikari_pool_enabled) {
				Logger.println("HikariPool", "hikari_pool=" + pk.category + " " + pk.tags + " " + pk.fields);
			}
			DataPackSender.send(pk);
		}
	}
}
