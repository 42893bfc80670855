/*
 * Tests the pool readers, which write active and idle connection counts into maps keyed by the
 * hash of a pool name or URL. Pools reach the readers in three ways: registered with ConPool by
 * class name, published as a JMX MBean, or read by method name from a Hybris-style class.
 */
package valvadex.agent.counter.task.pools;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.management.ManagementFactory;
import java.sql.Connection;

import javax.management.ObjectName;

import org.junit.jupiter.api.Test;

import com.zaxxer.hikari.HikariDataSource;

import valvadex.agent.Configure;
import valvadex.agent.conf.ConfPool;
import valvadex.agent.counter.task.ResDBCount;
import valvadex.agent.counter.task.pools.other.JmxPool;
import valvadex.agent.trace.ConPool;
import valvadex.lang.pack.CounterPack1;
import valvadex.util.HashUtil;
import valvadex.util.IntIntMap;

public class PoolsTest {
	/**
	 * JUnit makes a new test instance for each method, so every test starts with empty maps.
	 */
	IntIntMap act = new IntIntMap(7, 1f), idle = new IntIntMap(7, 1f);

	static HikariDataSource hikari(String name) {
		HikariDataSource h = new HikariDataSource();
		// An in-memory H2 database for each name; the pool name is set to the same name.
		h.setJdbcUrl("jdbc:h2:mem:" + name);
		h.setPoolName(name);
		return h;
	}

	@Test
	public void borrowedConnectionsActive() throws Exception {
		HikariDataSource h = hikari("p1");
		org.apache.tomcat.jdbc.pool.DataSource t = new org.apache.tomcat.jdbc.pool.DataSource();
		t.setUrl("jdbc:h2:mem:p2");
		// Two Hikari connections and one Tomcat connection stay borrowed until the try block ends.
		try (Connection a = h.getConnection(); Connection b = h.getConnection(); Connection c = t.getConnection()) {
			ConPool.add("HikariConnPool", h);
			ConPool.add("TomcatConnnPool", t);
			new HikariConnPool().process(act, idle);
			new TomcatConnPool().process(act, idle);
			// act holds the Tomcat pool's one borrowed connection under its URL hash and nothing
			// under the Hikari pool name. ResDBCount reports Hikari's two borrowed connections
			// under p1.
			assertEquals(1, act.get(HashUtil.hash("jdbc:h2:mem:p2")));
			assertNull(act.get(HashUtil.hash("p1")));
			CounterPack1 p = new CounterPack1();
			new ResDBCount().process(p);
			assertEquals(2, p.db_num_active.get(HashUtil.hash("p1")));
		}
		// Once both pools are closed, ResDBCount reports nothing for p1.
		h.close();
		t.close();
		CounterPack1 p = new CounterPack1();
		new ResDBCount().process(p);
		assertTrue(p.db_num_active == null || p.db_num_active.get(HashUtil.hash("p1")) == null);
	}

	@Test
	public void closedCollectedAndAbsentPoolsSkipped() throws Exception {
		HikariDataSource h = hikari("p3");
		// One connection is opened and returned, so the pool is started before it is closed.
		h.getConnection().close();
		ConPool.add("HikariConnPool", h);
		// A plain Object registered under the Hikari reader's name, next to a closed pool. Each
		// reader must skip these, as must a class that does not exist; each call still returns
		// true, and act stays empty.
		ConPool.add("HikariConnPool", new Object());
		h.close();
		System.gc();
		assertTrue(new HikariConnPool().process(act, idle));
		assertTrue(new C3P0DataSourcePool().process(act, idle));
		UserDefinedDbPool.process("com.absent.Pool", act, idle);
		assertEquals(0, act.size());
	}

	public static class HybrisPool {
		public String getID() {
			return "master";
		}

		public int getNumInUse() {
			return 2;
		}

		public int getNumPhysicalOpen() {
			return 5;
		}

		public int getMaxAllowedPhysicalOpen() {
			return 100;
		}
	}

	// a field, so the pool ConPool holds weakly stays reachable through the test
	HybrisPool hybris = new HybrisPool();

	@Test
	public void hybrisIdleIsOpenButNotInUse() {
		ConfPool.hybris_pool_enabled = true;
		ConPool.add(HybrisDataSourcePool.className, hybris);
		new HybrisDataSourcePool().process(act, idle);
		assertEquals(2, act.get(HashUtil.hash("master")));
		// Idle is physical open minus in use: 5 − 2 = 3.
		assertEquals(3, idle.get(HashUtil.hash("master")));
	}

	/**
	 * A standard MBean interface must be named after its class plus "MBean", so Pool is exposed
	 * through PoolMBean with attributes NumActive and NumIdle.
	 */
	public interface PoolMBean {
		int getNumActive();

		int getNumIdle();
	}

	public static class Pool implements PoolMBean {
		public int getNumActive() {
			return 3;
		}

		public int getNumIdle() {
			return 4;
		}
	}

	@Test
	public void poolPublishedInJmxRead() throws Exception {
		Configure.getInstance();
		// The reader keys its counts by the name property without its quotes, which here is
		// jdbc/t.
		ManagementFactory.getPlatformMBeanServer().registerMBean(new Pool(), new ObjectName("t:type=DataSource,name=\"jdbc/t\""));
		ConfPool.jmx_pool_attr_active = "NumActive";
		ConfPool.jmx_pool_attr_idle = "NumIdle";
		ConfPool.jmx_pool_attr_url = "none";
		JmxPool.process(act, idle);
		assertEquals(3, act.get(HashUtil.hash("jdbc/t")));
		assertEquals(4, idle.get(HashUtil.hash("jdbc/t")));
	}
}
