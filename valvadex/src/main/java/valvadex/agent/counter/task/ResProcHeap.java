/*
 * Fills heap total, used and max from Runtime on every call. It raises a heap alert when used over
 * total stays at or above heap_event_percent for heap_event_duration. On JVMs that are neither IBM
 * nor on Windows it also reads the pending-finalization count and the Perm Gen or Metaspace pool
 * usage. Those beans are looked up lazily through init.
 */
package valvadex.agent.counter.task;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.util.List;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.counter.ICounterTask;
import valvadex.agent.trace.Alert;
import valvadex.lang.pack.CounterPack1;
import valvadex.util.SystemUtil;

public class ResProcHeap implements ICounterTask {

	/**
	 * First pool whose upper-cased name contains PERM GEN or METASPACE; when none matches it stays
	 * null and heap_perm is left unset.
	 */
	MemoryPoolMXBean permGenBean;
	MemoryMXBean membean;

	public void init() {
		if (SystemUtil.IS_JAVA_IBM) {
		} else if (SystemUtil.IS_WINDOWS) {
		} else {
			try {
				membean = ManagementFactory.getMemoryMXBean();
				List<MemoryPoolMXBean> beans = ManagementFactory.getMemoryPoolMXBeans();
				for (MemoryPoolMXBean bean : beans) {
					String n = bean.getName().toUpperCase();
					if (n.indexOf("PERM GEN") >= 0 || n.indexOf("METASPACE") >= 0) {
						permGenBean = bean;
						break;
					}
				}
			} catch (Throwable t) {
				Logger.println(this.getClass().getName(), t);
			}
		}
	}

	Configure conf = Configure.getInstance();
	/**
	 * Start of the current over-threshold run, or 0 when the last reading was under it; static, so
	 * all instances share it. It begins at class-load time, so an over-threshold reading right
	 * after load counts from then.
	 */
	static long last_over_start=System.currentTimeMillis();

	public void process(CounterPack1 p) {
		long total = Runtime.getRuntime().totalMemory();
		long free = Runtime.getRuntime().freeMemory();
		long used = total - free;
		long now=System.currentTimeMillis();

		p.heap_tot = total;// real heap size that jvm allocated.
		p.heap_use = used;
		p.heap_max = Runtime.getRuntime().maxMemory();

		try {
			if(conf.heap_event_enabled && total>0){
				// Measured against the currently allocated heap, not the max: e.g. 300 MB used of
				// 400 MB total gives 75 even when max is 2 GB.
				float rate = used*100f/total;
				if(rate>=conf.heap_event_percent){
					if(last_over_start==0)last_over_start=now;
				} else {
					last_over_start=0;
				}
				
				// The run is reset after alerting, so a heap that stays high alerts again only
				// after another full duration measured from the next over-threshold tick.
				if(last_over_start>0 && now - last_over_start >= conf.heap_event_duration){
					Alert.heapRate(rate);
					last_over_start=0;
				}
			}
			if (SystemUtil.IS_JAVA_IBM) {
			} else if (SystemUtil.IS_WINDOWS) {
			} else {
				// init is retried on each call until membean has been set.
				if(membean==null){
					init();
				}
				p.heap_pending_finalization = membean.getObjectPendingFinalizationCount();
				if (permGenBean != null) {
					MemoryUsage usage = permGenBean.getUsage();
					p.heap_perm = usage.getUsed();
				}
			}
		} catch (Exception e) {
			Logger.red("[ResProcHeap] " + e);
		}
	}

}
