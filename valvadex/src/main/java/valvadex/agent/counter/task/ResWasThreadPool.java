/*
 * Sums active-thread and queue-size attributes over every MBean matching the configured
 * object-name pattern into the pack. When detail is enabled it also sends one thread_pool_detail
 * TagCountPack per pool. Matching names are queried once and cached in objNameSet. A config
 * observer clears that cache when jmx_threadpool_objectname changes, so the next call queries
 * again. The attribute names also come from configuration.
 */
package valvadex.agent.counter.task;

import java.lang.management.ManagementFactory;
import java.util.Iterator;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.agent.counter.ICounterTask;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.conf.ConfObserver;
import valvadex.lang.pack.CounterPack1;
import valvadex.lang.pack.TagCountPack;
import valvadex.util.CastUtil;
import valvadex.util.CompareUtil;
import valvadex.util.StringUtil;
import valvadex.util.SystemUtil;

public class ResWasThreadPool implements ICounterTask {

	Configure conf = Configure.getInstance();
	/**
	 * Last pattern seen, compared by the observer to detect a change.
	 */
	String old_name = conf.jmx_threadpool_objectname;

	public ResWasThreadPool() {
		// Registered under this class name; old_name is updated after every run, so only a real
		// change of the pattern clears the cached names.
		ConfObserver.add(ResWasThreadPool.class.getName(), new Runnable() {
			public void run() {
				if (CompareUtil.equals(old_name, conf.jmx_threadpool_objectname) == false) {
					objNameSet = null;
				}
				old_name = conf.jmx_threadpool_objectname;
			}
		});
	}

	/**
	 * Static, so every instance shares one server reference.
	 */
	public static MBeanServer mserver = null;
	Set<ObjectName> objNameSet = null;
	private boolean err = false;

	public void process(CounterPack1 p) {
		if (SystemUtil.IS_JAVA_IBM) {
			return;
		} else if (SystemUtil.IS_WINDOWS) {
			return;
		}

		// Once the MBean server lookup has failed, err is set and the task stops reading.
		if (conf.jmx_threadpool_enabled == false || err) {
			return;
		}

		if (mserver == null) {
			try {
				mserver = ManagementFactory.getPlatformMBeanServer();
			} catch (Throwable t) {
				err = true;
				Logger.println(this.getClass().getName(), t);
			}
		}

		try {

			if (objNameSet == null) {
				// The configured name is used as a query pattern. An empty result leaves
				// objNameSet null, so the query repeats on later calls until matching beans are
				// registered.
				Set<ObjectName> objSet = mserver.queryNames(null, new ObjectName(conf.jmx_threadpool_objectname));
				if (objSet != null && objSet.size() > 0) {
					objNameSet = objSet;
					Logger.println("ThreadPool Object:" + objNameSet);
				}
				if (objNameSet == null) {
					return;
				}
			}

			Iterator<ObjectName> itr = objNameSet.iterator();
			while (itr.hasNext()) {
				ObjectName oname = itr.next();
				// Each bean has its own try, so one failing bean is logged and skipped without
				// stopping the others or adding to the totals.
				try {
					Object active = mserver.getAttribute(oname, conf.jmx_threadpool_atter_activecount);
					Object queue = mserver.getAttribute(oname, conf.jmx_threadpool_atter_queuesize);

					int i_active = CastUtil.cint(active);
					int i_queue = CastUtil.cint(queue);
					// Totals accumulate across pools, e.g. two pools with 4 and 6 active threads
					// add 10.
					p.threadpool_activeCount += i_active;
					p.threadpool_queueSize += i_queue;

					if (conf.jmx_threadpool_detail_enabled) {
						poolDetail(p.time, oname.getCanonicalName(), i_active, i_queue);
					}

				} catch (Exception e) {
					Logger.println("ThreadPool Object: " + oname.getCanonicalName() + " " + e);
				}

			}
		} catch (Exception e) {
			Logger.println("ThreadPool Object: " + e);
		}

	}

	/**
	 * okind and onode tags are added only when non-empty, and oname always. The pool is keyed by
	 * its canonical name and stamped with the counter pack's time so the detail lines up with the
	 * counter.
	 */
	public void poolDetail(long time, String poolName, int act, int que) {
		TagCountPack pk = new TagCountPack();
		pk.category = "thread_pool_detail";
		pk.time = time;
		if (StringUtil.isNotEmpty(conf.OKIND_NAME)) {
			pk.putTag("okind", conf.OKIND_NAME);
		}
		if (StringUtil.isNotEmpty(conf.ONODE_NAME)) {
			pk.putTag("onode", conf.ONODE_NAME);
		}

		pk.putTag("oname", SecurityMaster.getInstance().ONAME);
		pk.putTag("pool", poolName);

		pk.put("active", act);
		pk.put("queue", que);
		DataPackSender.send(pk);
	}
}
