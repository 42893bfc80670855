package valvadex.agent.plugin;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.TraceContext;
import valvadex.lang.step.MessageStep;
import valvadex.util.HashUtil;

/**
 * The current transaction as a plug-in sees it; ctx is null outside a transaction.
 */
public class WrContext {
	// kept per transaction, so a start plug-in can leave values for the end
	private static final Map<TraceContext, Map<String, Object>> attrs = new WeakHashMap<>();
	private final TraceContext ctx;

	public WrContext(TraceContext ctx) {
		this.ctx = ctx;
	}

	public TraceContext inner() {
		return ctx;
	}

	/**
	 * False for a closed transaction too, while service() and login() check only for null.
	 */
	public boolean ok() {
		return ctx != null && !ctx.closed;
	}

	public String service() {
		return ctx == null ? null : ctx.service_name;
	}

	public void service(String name) {
		if (ctx != null) {
			ctx.service_name = name;
			// The hash is kept in step with the name on every change.
			ctx.service_hash = HashUtil.hash(name);
		}
	}

	public String login() {
		return ctx == null ? null : ctx.login;
	}

	public void login(String name) {
		if (ctx != null) {
			ctx.login = name;
		}
	}

	public Object getAttribute(String key) {
		synchronized (attrs) {
			// setAttribute never stores under a null ctx, so without a transaction this returns
			// null.
			Map<String, Object> m = attrs.get(ctx);
			return m == null ? null : m.get(key);
		}
	}

	public void setAttribute(String key, Object value) {
		if (ctx != null) {
			synchronized (attrs) {
				// One map per transaction, made on the first set; the weak key lets the entry go
				// once the context is unreferenced.
				attrs.computeIfAbsent(ctx, k -> new HashMap<>()).put(key, value);
			}
		}
	}

	// the title goes to the text dictionary
	public void profile(String title, String desc) {
		if (ctx != null) {
			MessageStep m = new MessageStep();
			// The step time is the time elapsed within the transaction.
			m.start_time = ctx.getElapsedTime();
			m.hash = HashUtil.hash(title);
			DataTextAgent.MESSAGE.add(m.hash, title);
			m.desc = desc;
			ctx.profile.add(m);
		}
	}
}
