/*
 * Samples JVM memory through JMX and sends it as TagCountPacks in two formats chosen by
 * configuration. The v2 format sends a javax_memory_pool pack with one list entry per pool and a
 * javax_memory pack with heap and non-heap totals. The v1 format sends one java_memory_pool pack
 * per pool and a java_memory totals pack. Nothing runs on an IBM JVM or on Windows. A Throwable in
 * any helper is logged and skips the helpers after it in the same call.
 */
package valvadex.perfx.java;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.value.DecimalValue;
import valvadex.lang.value.ListValue;
import valvadex.util.DateUtil;
import valvadex.util.HashUtil;
import valvadex.util.SystemUtil;

public class PerfXMemAction extends IAction {

	public void process() {
		try {
			if (SystemUtil.IS_JAVA_IBM || SystemUtil.IS_WINDOWS)
				return;
			// Pools are collected before the totals in both formats, so a failure while reading
			// pools also skips that format's totals pack.
			if (conf.tagcount_subset_v2_enabled) {
				javaxMemoryPool();
				javax_memory();
			}
			if (conf.tagcount_subset_v1_enabled) {
				memPool();
				memory();
			}
		} catch (Throwable e) {
			Logger.println(e.toString());
		}
	}

	/**
	 * Declared below process but initialized when the object is constructed, so process always
	 * sees a Configure instance.
	 */
	Configure conf = Configure.getInstance();

	/**
	 * Builds the same heap and non-heap figures as javax_memory, differing only in category and
	 * the absent !rectype tag.
	 */
	private void memory() {
		MemoryMXBean mbs = ManagementFactory.getMemoryMXBean();
		TagCountPack p = new TagCountPack();
		p.time = DateUtil.currentTime() / 1000 * 1000;
		p.category = "java_memory";
		PerfXJava.setTagAgentInfo(p);
		p.put("objectPendingFinalizationCount", mbs.getObjectPendingFinalizationCount());

		MemoryUsage usage = mbs.getHeapMemoryUsage();
		p.put("heap_committed", new DecimalValue(usage.getCommitted()));
		p.put("heap_init", new DecimalValue(usage.getInit()));
		// MemoryUsage reports -1 for max when the limit is undefined, and that value is passed
		// through unchanged.
		p.put("heap_max", new DecimalValue(usage.getMax()));
		p.put("heap_used", new DecimalValue(usage.getUsed()));

		usage = mbs.getNonHeapMemoryUsage();
		p.put("nonheap_committed", new DecimalValue(usage.getCommitted()));
		p.put("nonheap_init", new DecimalValue(usage.getInit()));
		p.put("nonheap_max", new DecimalValue(usage.getMax()));
		p.put("nonheap_used", new DecimalValue(usage.getUsed()));

		DataPackSender.send(p);
	}

	private void javax_memory() {
		MemoryMXBean mbs = ManagementFactory.getMemoryMXBean();
		TagCountPack p = new TagCountPack();
		p.time = DateUtil.currentTime() / 1000 * 1000;
		p.category = "javax_memory";
		// Record type 1 marks a single record with scalar fields, as opposed to the list-shaped
		// type 2 pool pack.
		p.tags.put("!rectype", 1);
		PerfXJava.setTagAgentInfo(p);
		p.put("objectPendingFinalizationCount", mbs.getObjectPendingFinalizationCount());

		MemoryUsage usage = mbs.getHeapMemoryUsage();
		p.put("heap_committed", new DecimalValue(usage.getCommitted()));
		p.put("heap_init", new DecimalValue(usage.getInit()));
		p.put("heap_max", new DecimalValue(usage.getMax()));
		p.put("heap_used", new DecimalValue(usage.getUsed()));

		usage = mbs.getNonHeapMemoryUsage();
		p.put("nonheap_committed", new DecimalValue(usage.getCommitted()));
		p.put("nonheap_init", new DecimalValue(usage.getInit()));
		p.put("nonheap_max", new DecimalValue(usage.getMax()));
		p.put("nonheap_used", new DecimalValue(usage.getUsed()));

		DataPackSender.send(p);
	}

	private void memPool() {
		java.util.List<MemoryPoolMXBean> mbs = ManagementFactory.getMemoryPoolMXBeans();
		for (MemoryPoolMXBean mb : mbs) {
			// Each pool gets its own pack with its name as a tag and is sent before the next pool
			// is read.
			TagCountPack p = new TagCountPack();
			p.time = DateUtil.currentTime() / 1000 * 1000;
			p.category = "java_memory_pool";
			PerfXJava.setTagAgentInfo(p);

			MemoryUsage usage = mb.getUsage();
			p.putTag("name", mb.getName());
			p.put("committed", new DecimalValue(usage.getCommitted()));
			p.put("init", new DecimalValue(usage.getInit()));
			p.put("max", new DecimalValue(usage.getMax()));
			p.put("used", new DecimalValue(usage.getUsed()));
			DataPackSender.send(p, false);
		}
	}

	private void javaxMemoryPool() {
		TagCountPack p = new TagCountPack();
		p.time = DateUtil.currentTime() / 1000 * 1000;
		p.category = "javax_memory_pool";
		PerfXJava.setTagAgentInfo(p);
		p.tags.put("!rectype", 2);

		// Six lists filled in lockstep, so index i in every list describes the same memory pool.
		// @id is derived from the pool name.
		ListValue idLv = p.fields.internList("@id");
		ListValue nameLv = p.fields.internList("name");
		ListValue committedLv = p.fields.internList("committed");
		ListValue initLv = p.fields.internList("init");
		ListValue maxLv = p.fields.internList("max");
		ListValue usedLv = p.fields.internList("used");

		java.util.List<MemoryPoolMXBean> mbs = ManagementFactory.getMemoryPoolMXBeans();
		for (MemoryPoolMXBean mb : mbs) {
			// Usage is read once per pool, so the four figures for that pool come from the same
			// snapshot.
			MemoryUsage usage = mb.getUsage();
			String name = mb.getName();
			idLv.add(HashUtil.hash(name));
			nameLv.add(name);
			committedLv.add(usage.getCommitted());
			initLv.add(usage.getInit());
			maxLv.add(usage.getMax());
			usedLv.add(usage.getUsed());
		}
		DataPackSender.send(p, false);
	}
}
