/*
 * Runs a single daemon thread that periodically totals active and idle database connections per
 * pool. The thread is created and started on the first getInstance() call. Its constructor
 * registers one parser per supported pool type, keyed by the parser's id(). Each cycle fills fresh
 * maps from JMX, Tomcat and WebLogic sources when enabled, then from every key in ConPool, and
 * finally assigns the maps to the public fields.
 */
package valvadex.agent.counter.task.pools;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfPool;
import valvadex.agent.control.ds.JavaXDBConPoolFold;
import valvadex.agent.counter.task.pools.other.JmxPool;
import valvadex.agent.counter.task.pools.other.TomcatDataSource;
import valvadex.agent.counter.task.pools.other.WebLogicDS10;
import valvadex.agent.trace.ConPool;
import valvadex.util.IntIntMap;
import valvadex.util.StringEnumer;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.ThreadUtil;

public class DBConCountCollectorThread extends Thread {
	private static DBConCountCollectorThread instance = null;

	/**
	 * Synchronized so concurrent first callers cannot create and start two threads.
	 */
	public final static synchronized DBConCountCollectorThread getInstance() {
		if (instance == null) {
			instance = new DBConCountCollectorThread();
			instance.setName("ValvaDex-DBConCountCollector");
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	public IntIntMap db_num_active = new IntIntMap(7, 1.0f);
	public IntIntMap db_num_idle = new IntIntMap(7, 1.0f);

	public StringKeyLinkedMap<IConnPoolObject> parser = new StringKeyLinkedMap<IConnPoolObject>();

	public DBConCountCollectorThread() {
		add(new BasicDataSourcePool());
		add(new C3P0DataSourcePool());
		add(new HikariConnPool());
		add(new HybrisDataSourcePool());
		add(new JBossConnPool());
		add(new JeusConnPool());
		add(new TomcatConnPool());
		add(new WebLogicConnPool());
		add(new DruidConnPool());
		add(new MyDataSource());

	}

	private void add(IConnPoolObject p) {
		// A parser whose id() repeats an earlier one replaces it.
		parser.put(p.id(), p);
	}

	public void run() {
		while (true) {
			long tm = ConfPool.counter_pool_interval;
			// Waits at least 5 seconds, e.g. a configured 2000 ms still sleeps 5000 ms.
			ThreadUtil.sleep(Math.max(tm, 5000));
			try {
				process();
			} catch (Throwable t) {
				Logger.println("Valvadex-DBC", 10, t);
			}
		}
	}

	Configure conf = Configure.getInstance();
	
	private void process() {

		if (ConfPool.counter_pool_enabled == false) {
			// The public maps are nulled while collection is disabled, so readers must handle
			// null.
			db_num_active=null;
			db_num_idle = null;
			return;
		}
		IntIntMap num_act = new IntIntMap(11, 1.0f);
		IntIntMap num_idle = new IntIntMap(11, 1.0f);

		if (ConfPool.jmx_pool_enabled) {
			JmxPool.process(num_act, num_idle);
		}
		if (ConfPool.tomcat_ds_enabled) {
			TomcatDataSource.process(num_act, num_idle);
		}
		if (ConfPool.weblogic_ds_enabled) {
			WebLogicDS10.process(num_act, num_idle);
		}

		StringEnumer en = ConPool.keys();
		while (en.hasMoreElements()) {
			String key = en.nextString();

			// Looks up a parser by the ConPool key, which must equal that parser's id().
			IConnPoolObject cp = parser.get(key);
			if (cp != null) {
				cp.process(num_act, num_idle);
			} else {
				// pools without a built-in parser are handled as user-defined pools
				UserDefinedDbPool.process(key, num_act, num_idle);
			}
		}
		
		if(conf.tagcount_subset_v2_enabled) {
			JavaXDBConPoolFold.sendAndReset();
		}
		

		// Fresh maps are built and assigned only at the end, so the fields never hold a partly
		// filled cycle.
		db_num_active = num_act;
		db_num_idle = num_idle;
	}

}
