package valvadex.agent.proxy;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import valvadex.agent.Logger;

/**
 * The IHttpClient adapters of /httpc/httpc.jar (the httpc module), defined once per client loader in a
 * loader whose parent is that client's loader, so they link to the library the client uses.
 */
public class HttpClientFactory {
	/**
	 * Keyed by client loader with strong references, so each client loader stays reachable from
	 * here.
	 */
	private static final Map<ClassLoader, Loader> loaders = new HashMap<ClassLoader, Loader>();
	/**
	 * Read once and shared by every Loader; volatile so a thread sees the map only after it is
	 * fully built.
	 */
	private static volatile Map<String, byte[]> jar;

	/**
	 * The adapter named by its class, or null when the client's loader lacks the library.
	 */
	public static synchronized IHttpClient create(ClassLoader client, String adapter) {
		Loader l = loaders.get(client);
		if (l == null) {
			loaders.put(client, l = new Loader(client));
		}
		// A failed adapter is cached as null, so that loader does not retry it.
		if (!l.made.containsKey(adapter)) {
			IHttpClient c = null;
			try {
				c = (IHttpClient) l.loadClass(adapter).getDeclaredConstructor().newInstance();
			} catch (Throwable t) {
				Logger.println("HttpC200", 10, adapter + " " + t);
			}
			l.made.put(adapter, c);
		}
		return l.made.get(adapter);
	}

	static Map<String, byte[]> jar() throws Exception {
		if (jar == null) {
			Map<String, byte[]> m = new HashMap<String, byte[]>();
			try (InputStream in = IHttpClient.class.getResourceAsStream("/httpc/httpc.jar")) {
				ZipInputStream z = new ZipInputStream(in);
				for (ZipEntry e; (e = z.getNextEntry()) != null;) {
					String n = e.getName();
					if (n.endsWith(".class")) {
						// For example, "a/b/C.class" becomes key "a.b.C"; 6 is the length of
						// ".class".
						m.put(n.substring(0, n.length() - 6).replace('/', '.'), z.readAllBytes());
					}
				}
			}
			jar = m;
		}
		return jar;
	}

	static class Loader extends ClassLoader {
		final Map<String, IHttpClient> made = new HashMap<String, IHttpClient>();

		Loader(ClassLoader parent) {
			super(parent);
		}

		protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
			// The per-name lock keeps one name from being defined twice in this loader.
			synchronized (getClassLoadingLock(name)) {
				Class<?> c = findLoadedClass(name);
				if (c != null) {
					return c;
				}
				// the agent's own classes, IHttpClient first of all, come from the agent
				if (name.startsWith("valvadex.agent.")) {
					return Class.forName(name, false, IHttpClient.class.getClassLoader());
				}
				byte[] b;
				try {
					b = jar().get(name);
				} catch (Exception e) {
					throw new ClassNotFoundException(name, e);
				}
				// Jar classes are defined here rather than delegated, so they link against the
				// parent's library; every other name goes to the parent.
				return b != null ? defineClass(name, b, 0, b.length) : super.loadClass(name, resolve);
			}
		}
	}
}
