/*
 * Adds the active and idle counts of pools published as JMX MBeans into the caller's maps, keyed
 * by the hash of each pool's name, and files that name as dbc text; WebLogicDS10 reuses read with
 * its own pattern and attribute names.
 */
package valvadex.agent.counter.task.pools.other;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import valvadex.agent.Logger;
import valvadex.agent.data.DataTextAgent;
import valvadex.util.CastUtil;
import valvadex.util.HashUtil;
import valvadex.util.IntIntMap;
import valvadex.util.StringUtil;

/**
 * The DataSources Tomcat publishes in JMX for its JNDI resources.
 */
public class TomcatDataSource {
	public static void process(IntIntMap db_num_active, IntIntMap db_num_idle) {
		read("Catalina:type=DataSource,*", "name", "numActive", "numIdle", db_num_active, db_num_idle);
	}

	// each MBean matching pattern is a pool named by the nameKey property
	static void read(String pattern, String nameKey, String active, String idle, IntIntMap db_num_active,
			IntIntMap db_num_idle) {
		try {
			MBeanServer server = ManagementFactory.getPlatformMBeanServer();
			for (ObjectName o : server.queryNames(new ObjectName(pattern), null)) {
				// Quote characters are stripped from the property value before hashing, so the key
				// is the bare name.
				String name = StringUtil.strip(o.getKeyProperty(nameKey), '"');
				int hash = HashUtil.hash(name);
				DataTextAgent.dbc(hash, name);
				db_num_active.add(hash, CastUtil.cint(server.getAttribute(o, active)));
				db_num_idle.add(hash, CastUtil.cint(server.getAttribute(o, idle)));
			}
		} catch (Throwable t) {
			// One failing MBean ends the whole read, but counts already added stay in the maps.
			Logger.println("JMX-DS", 600, pattern + " " + t);
		}
	}
}
