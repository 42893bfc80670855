package valvadex.agent.counter.meter;

import valvadex.agent.trace.TraceContext;

/**
 * The same for child transactions, which run a parent's work on other threads.
 */
public class AsyncStackDump extends ActiveStackDump {
	private static AsyncStackDump instance;

	/**
	 * A separate singleton with its own thread, running alongside ActiveStackDump.
	 */
	public static synchronized AsyncStackDump getInstance() {
		if (instance == null) {
			instance = new AsyncStackDump();
			instance.start();
		}
		return instance;
	}

	AsyncStackDump() {
		super("ASYNC STACK");
	}

	/**
	 * Only contexts with a parent. The count, the period and the yellow-time rule are inherited.
	 */
	protected boolean pick(TraceContext ctx) {
		return ctx.parent != null;
	}
}
