package valvadex.agent.util;

import java.lang.instrument.ClassDefinition;

import valvadex.agent.JavaAgent;
import valvadex.agent.Logger;
import valvadex.util.RequestQueue;

/**
 * The boot classes AgentTransformer lets load unchanged: redefined in place once the agent is up,
 * which rewrites them.
 */
public class AsyncRunner extends Thread {
	private static AsyncRunner instance;

	/**
	 * Synchronized so only one thread is ever started. As a daemon it does not keep the JVM alive.
	 */
	public static synchronized AsyncRunner getInstance() {
		if (instance == null) {
			instance = new AsyncRunner();
			instance.setName("ValvaDex-AsyncRunner");
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	static class Hook {
		ClassLoader loader;
		String className;
		byte[] bytes;
	}

	private final RequestQueue<Hook> queue = new RequestQueue<Hook>(1000);

	public void add(ClassLoader loader, String className, byte[] bytes) {
		Hook h = new Hook();
		h.loader = loader;
		h.className = className;
		h.bytes = bytes;
		queue.put(h);
	}

	public void run() {
		for (;;) {
			Hook h = queue.get();
			try {
				// initialize=false finds the class without running its static initializer. A null
				// loader means the boot loader.
				Class<?> c = Class.forName(h.className.replace('/', '.'), false, h.loader);
				// the JVM runs the transformer over the bytes given here, so they go in as loaded
				JavaAgent.instrumentation.redefineClasses(new ClassDefinition(c, h.bytes));
			} catch (Throwable t) {
				// A failed redefinition is logged with the class name, and the loop moves on to
				// the next one.
				Logger.println("AsyncRunner", 10, h.className + " " + t);
			}
		}
	}
}
