/*
 * At each rewritten method's entry, hands the arguments to the plug-in class named by
 * hook_trace_helper_start_class, made and cached by TraceHelperEnd.plugin.
 */
package valvadex.agent.plugin.x;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfHook;
import valvadex.agent.plugin.WrContext;
import valvadex.agent.trace.HookReturn;
import valvadex.agent.trace.TraceContextManager;

/**
 * The base of the plug-in named by hook_trace_helper_start_class.
 */
public abstract class TraceHelperStart {
	public abstract void process(WrContext $ctx, HookReturn $point);

	// called by rewritten code at the method's entry
	public static void start(Object args, String class1, String method) {
		try {
			Object p = TraceHelperEnd.plugin(ConfHook.hook_trace_helper_start_class);
			// An empty name gives null and a failed load gives Boolean.FALSE, and neither passes
			// this test, so no plug-in runs.
			if (p instanceof TraceHelperStart) {
				((TraceHelperStart) p).process(new WrContext(TraceContextManager.getLocalContext()), new HookReturn(class1, method, (Object[]) args, null));
			}
		} catch (Throwable t) {
			Logger.println("TraceHelperStart", 10, t);
		}
	}
}
