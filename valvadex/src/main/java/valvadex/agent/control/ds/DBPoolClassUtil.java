/*
 * Turns a map of pool names to active and idle counts into tagged count packs, one per entry, and
 * hands each to DataPackSender. All packs of one call share one time stamp and the class name
 * passed in.
 */
package valvadex.agent.control.ds;

import java.util.Enumeration;
import java.util.Map;

import valvadex.agent.Configure;
import valvadex.agent.SecurityMaster;
import valvadex.agent.counter.task.pools.CNT;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.TagCountPack;
import valvadex.util.DateUtil;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.StringUtil;

/**
 * The per-pool detail packs: one db_pool_detail pack per pool name.
 */
public class DBPoolClassUtil {
	public static void poolDetail(String className, StringKeyLinkedMap<CNT> detail) {
		Configure conf = Configure.getInstance();
		// Rounds down to a 5-second boundary, e.g. 12345678 becomes 12345000, so packs from calls
		// within the same 5 seconds carry the same time.
		long time = DateUtil.now() / 5000 * 5000;
		for (Enumeration<Map.Entry<String, CNT>> en = detail.entries(); en.hasMoreElements();) {
			Map.Entry<String, CNT> e = en.nextElement();
			TagCountPack pk = new TagCountPack();
			pk.category = "db_pool_detail";
			pk.time = time;
			// The kind and node tags are added only when set, while oname is always added.
			if (StringUtil.isNotEmpty(conf.OKIND_NAME))
				pk.putTag("okindName", conf.OKIND_NAME);
			if (StringUtil.isNotEmpty(conf.ONODE_NAME))
				pk.putTag("onodeName", conf.ONODE_NAME);
			pk.putTag("oname", SecurityMaster.getInstance().ONAME);
			pk.putTag("pool", e.getKey());
			pk.putTag("class", className);
			pk.put("act", e.getValue().act);
			pk.put("idle", e.getValue().idle);
			DataPackSender.send(pk);
		}
	}
}
