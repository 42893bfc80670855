package valvadex.agent.app;

import valvadex.agent.Configure;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.TagCountPack;
import valvadex.util.StringKeyLinkedMap;

/**
 * Active transactions of one counter pass by application context and severity slot (normal,
 * yellow, red), sent as one pack per context with app_context_enabled.
 */
public class AppCtxStatCollector {
	private static AppCtxStatCollector instance;

	/**
	 * Synchronized so that callers racing at start-up share one instance.
	 */
	public static synchronized AppCtxStatCollector getInstance() {
		if (instance == null)
			instance = new AppCtxStatCollector("app_context_active");
		return instance;
	}

	final String category;
	/**
	 * setMax(500) caps the contexts kept in one pass.
	 */
	StringKeyLinkedMap<short[]> active = new StringKeyLinkedMap<short[]>().setMax(500);

	protected AppCtxStatCollector(String category) {
		this.category = category;
	}

	public void activeTx(String ctx, int div) {
		if (ctx == null)
			return;
		short[] s = active.get(ctx);
		if (s == null)
			active.put(ctx, s = new short[3]);
		// div is the slot: 0 normal, 1 yellow, 2 red; any other value throws. Counts are shorts
		// and wrap past 32767.
		s[div]++;
	}

	public void trigger(long time) {
		// The map is swapped before sending, so the next pass counts into a fresh one.
		StringKeyLinkedMap<short[]> t = active;
		active = new StringKeyLinkedMap<short[]>().setMax(500);
		for (String k : t.keyArray()) {
			short[] s = t.get(k);
			TagCountPack pk = new TagCountPack();
			pk.category = category;
			pk.time = time;
			pk.putTag("appctx", k);
			pk.put("normal", s[0]);
			pk.put("yellow", s[1]);
			pk.put("red", s[2]);
			DataPackSender.send(pk);
		}
	}

	// with app_context_enabled off nothing sends the counts: dropped each cycle
	public static void update() {
		if (Configure.getInstance().app_context_enabled == false)
			getInstance().active.clear();
	}
}
