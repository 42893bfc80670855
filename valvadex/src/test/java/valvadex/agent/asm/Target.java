/*
 * A sample class for rewrite tests: plain methods with fixed results, and a Thread subclass whose
 * run stores the trace context that is current on its own thread.
 */
package valvadex.agent.asm;

public class Target {
	public int work(int x) {
		return x * 2;
	}

	public void fail(RuntimeException e) {
		throw e;
	}

	public String name() {
		return "renamed";
	}

	public static class Worker extends Thread {
		public static Object seen;

		public void start() {
			super.start();
		}

		public void run() {
			seen = valvadex.agent.trace.TraceContextManager.getLocalContext();
		}
	}
}
