package valvadex.agent.plugin.x;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfHook;
import valvadex.agent.plugin.WrContext;
import valvadex.agent.trace.HookReturn;
import valvadex.agent.trace.TraceContextManager;

/**
 * The base of the plug-in named by hook_trace_helper_end_class.
 */
public abstract class TraceHelperEnd {
	/**
	 * One entry per class name holding the instance or FALSE, so a class that failed is never
	 * retried.
	 */
	private static final Map<String, Object> plugins = new ConcurrentHashMap<String, Object>();

	public abstract void process(WrContext $ctx, HookReturn $point);

	// called by rewritten code before each return
	public static void end(Object ret, String class1, String method) {
		try {
			// The setting is read on every call, so naming another class takes effect on the next
			// call.
			Object p = plugin(ConfHook.hook_trace_helper_end_class);
			if (p instanceof TraceHelperEnd) {
				((TraceHelperEnd) p).process(new WrContext(TraceContextManager.getLocalContext()), new HookReturn(class1, method, null, ret));
			}
		} catch (Throwable t) {
			Logger.println("TraceHelperEnd", 10, t);
		}
	}

	// made once, from the context loader so application classes can be plug-ins; FALSE if it fails
	static Object plugin(String name) {
		// An empty name gives null without touching the cache.
		return name.length() == 0 ? null : plugins.computeIfAbsent(name, n -> {
			try {
				return Class.forName(n, true, Thread.currentThread().getContextClassLoader()).getDeclaredConstructor().newInstance();
			} catch (Throwable t) {
				Logger.println("TraceHelper", 10, "plug-in " + n + " " + t);
				return Boolean.FALSE;
			}
		});
	}

	protected void println(String message) {
		System.out.println(message);
	}

	protected void log(String message) {
		Logger.println("TraceHelper", message);
	}
}
