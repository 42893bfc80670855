package valvadex.agent.counter.task.hikari;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import valvadex.agent.Logger;
import valvadex.agent.counter.task.pools.PoolObjectReflect;

/**
 * A Hikari pool seen through a metrics tracker factory, a proxy of Hikari's own interface: Hikari
 * hands it the pool name and PoolStats and reports each connection's timings. The pool holds the
 * tracker, so this lives as long as the pool does (HikariPoolCollector holds it weakly).
 */
public class HikariPoolStat implements IHikariPool, InvocationHandler {
	/**
	 * stats is null until Hikari calls create, so the count getters read 0 before then.
	 */
	Object ds, stats;
	String name;
	long created, usage, acquired;
	int timeouts;

	/**
	 * True when the HikariDataSource is seen through this class; false when it has a tracker
	 * factory of its own.
	 */
	public static boolean regist(Object ds) {
		try {
			Object f = PoolObjectReflect.invoke(ds, "getMetricsTrackerFactory");
			// Any existing factory is left in place; it counts as ours only if it is a proxy with
			// this handler, so a second regist does not install a second tracker.
			if (f != null)
				return Proxy.isProxyClass(f.getClass()) && Proxy.getInvocationHandler(f) instanceof HikariPoolStat;
			// Loaded through the DataSource's class loader so the proxy implements the interface
			// Hikari itself sees.
			Class<?> c = Class.forName("com.zaxxer.hikari.metrics.MetricsTrackerFactory", false,
					ds.getClass().getClassLoader());
			HikariPoolStat s = new HikariPoolStat();
			s.ds = ds;
			ds.getClass().getMethod("setMetricsTrackerFactory", c).invoke(ds, s.proxy(c));
			return true;
		} catch (Throwable t) {
			Logger.println("HikariPool", 60, "regist " + t);
			return false;
		}
	}

	private Object proxy(Class<?> c) {
		return Proxy.newProxyInstance(c.getClassLoader(), new Class[] { c }, this);
	}

	public synchronized Object invoke(Object proxy, Method m, Object[] a) {
		switch (m.getName()) {
		case "create":
			name = (String) a[0];
			stats = a[1];
			HikariPoolCollector.regist(name, this);
			// The tracker is another proxy on this same handler, so Hikari's record calls land
			// here.
			return proxy(m.getReturnType());
		case "recordConnectionCreatedMillis":
			// Sums are kept in nanoseconds: 3 ms adds 3,000,000.
			created += (Long) a[0] * 1000000L;
			break;
		case "recordConnectionAcquiredNanos":
			acquired += (Long) a[0];
			break;
		case "recordConnectionUsageMillis":
			usage += (Long) a[0] * 1000000L;
			break;
		case "recordConnectionTimeout":
			timeouts++;
			break;
		case "close":
			HikariPoolCollector.table.remove(name);
			break;
		case "hashCode":
			// Identity hashCode and equals let the proxies be used as map keys; any other unlisted
			// method returns null.
			return System.identityHashCode(proxy);
		case "equals":
			return proxy == a[0];
		}
		return null;
	}

	private int stat(String getter) {
		try {
			return PoolObjectReflect.getInt(stats, getter);
		} catch (Throwable t) {
			return 0;
		}
	}

	public int getActiveCount() {
		return stat("getActiveConnections");
	}

	public int getIdleCount() {
		return stat("getIdleConnections");
	}

	public int getTotalConnections() {
		return stat("getTotalConnections");
	}

	public int getIdleConnections() {
		return getIdleCount();
	}

	public int getActiveConnections() {
		return getActiveCount();
	}

	public int getThreadsAwaitingConnection() {
		return stat("getPendingThreads");
	}

	public int getMaximumPoolSize() {
		return stat("getMaxConnections");
	}

	public int getMinimumIdle() {
		return stat("getMinConnections");
	}

	public synchronized int getConnectionTimeoutCounter() {
		return timeouts;
	}

	public synchronized long getConnectionCreatedTime() {
		return created;
	}

	public synchronized long getConnectionUsageTime() {
		return usage;
	}

	public synchronized long getConnectionAcquiredTime() {
		return acquired;
	}

	// the configured wait, ms in Hikari
	public long getConnectionTimeout() {
		try {
			// The long multiplier widens the product: 30000 ms becomes 30,000,000,000 ns without
			// int overflow.
			return PoolObjectReflect.getInt(ds, "getConnectionTimeout") * 1000000L;
		} catch (Throwable t) {
			return 0;
		}
	}

	/**
	 * Clears the timeout count and the three time sums; the pool counts are read live and
	 * unaffected.
	 */
	public synchronized void initializeStats() {
		created = usage = acquired = timeouts = 0;
	}
}
