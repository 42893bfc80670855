/*
 * Reads the collection count and accumulated collection time of each platform garbage collector
 * and sends them as TagCountPacks. The v2 format sends one javax_memory_gc pack holding parallel
 * per-collector lists. The v1 format sends one java_gc pack per collector, and both formats run
 * when both flags are set. Nothing is collected on an IBM JVM or on Windows, and any Throwable is
 * only logged.
 */
package valvadex.perfx.java;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.value.DecimalValue;
import valvadex.lang.value.ListValue;
import valvadex.util.DateUtil;
import valvadex.util.HashUtil;
import valvadex.util.SysJMX;
import valvadex.util.SystemUtil;

public class PerfXGCAction extends IAction {
	Configure conf = Configure.getInstance();
	public void process() {
		try {
			if (SystemUtil.IS_JAVA_IBM || SystemUtil.IS_WINDOWS)
				return;
			if (conf.tagcount_subset_v2_enabled)
				javax_memory_gc();
			if (conf.tagcount_subset_v1_enabled)
				origin();
		} catch (Throwable e) {
			Logger.println(e.toString());
		}
	}

	private void javax_memory_gc() {
		TagCountPack p = new TagCountPack();
		// Integer division followed by multiplication drops the last three digits, e.g. 123456
		// becomes 123000.
		p.time = DateUtil.currentTime() / 1000 * 1000;
		p.category = "javax_memory_gc";
		p.putTag("oname", SecurityMaster.getInstance().ONAME);
		p.putTag("host_ip", PerfXJava.getInstance().host);
		p.putTag("pid", SysJMX.getProcessPID());
		// Record type 2 marks this pack as list-shaped; the javax_memory pack in PerfXMemAction
		// uses 1 with scalar fields.
		p.tags.put("!rectype", 2);

		// The four lists grow in lockstep, so index i in each refers to the same collector. @id is
		// derived from the collector name.
		ListValue idLv = p.fields.internList("@id");
		ListValue nameLv = p.fields.internList("name");
		ListValue countLv = p.fields.internList("CollectionCount");
		ListValue timeLv = p.fields.internList("CollectionTime");

		java.util.List<GarbageCollectorMXBean> mbs = ManagementFactory.getGarbageCollectorMXBeans();
		for (GarbageCollectorMXBean mb : mbs) {
			String name = mb.getName();
			idLv.add(HashUtil.hash(name));
			nameLv.add(name);
			countLv.add(mb.getCollectionCount());
			timeLv.add(mb.getCollectionTime());
		}
		DataPackSender.send(p, false);
	}

	private void origin() {
		java.util.List<GarbageCollectorMXBean> mbs = ManagementFactory.getGarbageCollectorMXBeans();
		for (GarbageCollectorMXBean mb : mbs) {
			// A separate pack per collector, with the collector name as a tag instead of a list
			// entry.
			TagCountPack p = new TagCountPack();
			p.time = DateUtil.currentTime() / 1000 * 1000;
			p.category = "java_gc";
			p.putTag("name", mb.getName());
			p.putTag("oname", SecurityMaster.getInstance().ONAME);
			p.putTag("host_ip", PerfXJava.getInstance().host);
			p.putTag("pid", SysJMX.getProcessPID());
			p.put("CollectionCount", new DecimalValue(mb.getCollectionCount()));
			p.put("CollectionTime", new DecimalValue(mb.getCollectionTime()));
			DataPackSender.send(p, false);	
		}
	}
}
