/*
 * Collects active and idle connection counts from connection pools published as MBeans on the
 * platform MBean server, except on IBM JVMs or Windows, where it returns at once. At most every
 * ten minutes, it finds the pools with the configured object-name pattern and caches each one with
 * its quote-stripped "name" property. On each call it reads a URL, the active count and the idle
 * count from every cached pool. It adds the counts to the caller's maps, keyed by the hash of the
 * URL. When pool detail is on, it also builds per-pool counters and passes them to
 * DBPoolClassUtil.
 */
package valvadex.agent.counter.task.pools.other;

import java.lang.management.ManagementFactory;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfPool;
import valvadex.agent.control.ds.DBPoolClassUtil;
import valvadex.agent.counter.task.pools.CNT;
import valvadex.agent.data.DataTextAgent;
import valvadex.util.CastUtil;
import valvadex.util.HashUtil;
import valvadex.util.IntIntMap;
import valvadex.util.LinkedMap;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.StringUtil;
import valvadex.util.SystemUtil;

public class JmxPool {
	/**
	 * Discovered pool names mapped to their "name" property; rebuilt on each rediscovery, and a
	 * pool is pruned when reading it fails.
	 */
	protected static LinkedMap<ObjectName, String> poolObjectNames = new LinkedMap<ObjectName, String>();
	@SuppressWarnings("serial")
	static StringKeyLinkedMap<CNT> detail = new StringKeyLinkedMap<CNT>() {
		protected CNT create(String key) {
			return new CNT();
		}
	};

	/**
	 * Time of the last successful discovery; it starts at 0, so the first call always queries the
	 * server.
	 */
	static long last_init = 0;
	/**
	 * Discovery and read messages are logged only within 30 minutes of class load, while a failed
	 * discovery is logged at any time.
	 */
	static long allowLogTime = System.currentTimeMillis() + 1800000L; // 30min initial

	public static void process(IntIntMap db_num_active, IntIntMap db_num_idle) {
		if (SystemUtil.IS_JAVA_IBM || SystemUtil.IS_WINDOWS)
			return;

		if (ConfPool.pool_detail_enabled)
			detail.clear();

		long now = System.currentTimeMillis();
		boolean allowLogOk = now <= allowLogTime;
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		// A failed query leaves last_init unchanged, so the next call retries; this call returns
		// without adding any counts.
		if (now > last_init + 600000L) { // 10 min
			try {
				if (allowLogOk)
					Logger.println("JMX-POOL", "search filter: " + ConfPool.jmx_pool_object);
				poolObjectNames.clear();
				Set<ObjectName> ds = server.queryNames(null, new ObjectName(ConfPool.jmx_pool_object));
				for (Iterator<ObjectName> itr = ds.iterator(); itr.hasNext();) {
					ObjectName o = itr.next();
					// Quoted key values keep their quotes, e.g. name="jdbc/main" becomes jdbc/main
					// after stripping.
					String jndi = StringUtil.strip(o.getKeyProperty("name"), '"');
					if (allowLogOk)
						Logger.println("JMX-POOL", "found name=" + jndi);
					poolObjectNames.put(o, jndi);
				}
				last_init = System.currentTimeMillis();
				if (allowLogOk)
					Logger.println("JMX-POOL", "found #" + poolObjectNames.size());
			} catch (Exception e) {
				Logger.println("JMX-POOL", "found err " + e);
				return;
			}
		}

		if (poolObjectNames.size() == 0)
			return;

		Enumeration<ObjectName> en = poolObjectNames.keys();
		while (en.hasMoreElements()) {
			ObjectName oi = en.nextElement();
			String url = null;
			int numActive = 0;
			int numIdle = 0;
			try {
				String jndi = poolObjectNames.get(oi);
				try {
					url = jndi;
					// The value "none" keeps the JNDI name as the URL; if the attribute read
					// throws, url still holds the JNDI name assigned just above.
					if ("none".equals(ConfPool.jmx_pool_attr_url) == false) {
						url = CastUtil.cString(server.getAttribute(oi, ConfPool.jmx_pool_attr_url));
					}
				} catch (Exception e) {
					if (allowLogOk)
						Logger.println("JMX-POOL", "get url err " + e);
				}

				// The URL hash keys both count maps, and dbc registers the URL text under that
				// hash.
				int hash = HashUtil.hash(url);
				DataTextAgent.dbc(hash, url);
				
				numActive = CastUtil.cint(server.getAttribute(oi, ConfPool.jmx_pool_attr_active));
				numIdle = CastUtil.cint(server.getAttribute(oi, ConfPool.jmx_pool_attr_idle));

				if (ConfPool.pool_detail_enabled) {
					if (ConfPool.jmx_pool_dsname_enabled) {
						detail.intern(jndi).add(numActive, numIdle);
					} else {
						detail.intern(url).add(numActive, numIdle);
					}
				}
				// Counts are added only after both reads succeed, so a failure on either one adds
				// nothing for this pool.
				db_num_active.add(hash, numActive);
				db_num_idle.add(hash, numIdle);
			} catch (Exception e) {
				if (allowLogOk)
					Logger.println("JMX-POOL", url + " active/idle err " + e);
				// A pool that fails is left out until the next rediscovery finds it again.
				poolObjectNames.remove(oi);
			}
		}

		if (ConfPool.pool_detail_enabled) {
			DBPoolClassUtil.poolDetail("JmxPool", detail);
		}
	}
}
