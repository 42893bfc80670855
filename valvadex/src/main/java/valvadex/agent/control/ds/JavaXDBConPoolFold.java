package valvadex.agent.control.ds;

import valvadex.agent.SecurityMaster;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.TagCountPack;
import valvadex.util.DateUtil;

/**
 * With tagcount_subset_v2_enabled, the pools of one collector round folded into one db_pool pack
 * of parallel lists (class, pool, act, idle).
 */
public class JavaXDBConPoolFold {
	static TagCountPack pk;

	/**
	 * The four lists grow together, so index i of each describes the same pool. The lock keeps
	 * another add from interleaving between the lists.
	 */
	public static synchronized void add(String cls, String pool, int act, int idle) {
		if (pk == null) {
			pk = new TagCountPack();
			pk.category = "db_pool";
		}
		pk.fields.internList("class").add(cls);
		pk.fields.internList("pool").add(pool);
		pk.fields.internList("act").add(act);
		pk.fields.internList("idle").add(idle);
	}

	/**
	 * Does nothing if no pool was added since the last reset. The next add starts a fresh pack.
	 */
	public static synchronized void sendAndReset() {
		if (pk != null) {
			pk.time = DateUtil.now() / 5000 * 5000;
			pk.putTag("oname", SecurityMaster.getInstance().ONAME);
			DataPackSender.send(pk);
			pk = null;
		}
	}
}
