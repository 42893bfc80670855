/*
 * Tests three kinds of counter task. The resource tasks fill a CounterPack1 from this JVM and this
 * machine. ServiceActiveTransaction counts live transactions by state and elapsed time, and ends
 * those past the active timeout. AgentInfo fills agent fields and deletes a shutdown marker file
 * named after this process.
 */
package valvadex.agent.counter.task;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;

import valvadex.agent.Configure;
import valvadex.agent.SecurityMaster;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.counter.ICounterTask;
import valvadex.agent.counter.task.res.SystemOshiTask;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.pack.CounterPack1;
import valvadex.lang.step.SqlStepX;
import valvadex.util.IPUtil;
import valvadex.util.SysJMX;

public class CounterTasksTest {
	@Test
	public void resourcesOfThisJvmAndMachine() {
		ICounterTask[] tasks = { new ResProcHeap(), new ResProcGC(), new ResThreadCount(), new ResProcFD(),
				new ResProcCPU(), new SystemOshiTask() };
		CounterPack1 p = new CounterPack1();
		// CPU readings are the use between two rounds: round on until this machine shows some
		for (long i = 0, end = System.currentTimeMillis() + 60000; i < 2
				|| !(p.cpu > 0 && p.cpu_usr > 0 && p.cpu_proc > 0) && System.currentTimeMillis() < end; i++) {
			for (ICounterTask t : tasks)
				t.process(p);
			// Asks for a full collection, so the GC task sees at least one collection overall and
			// one in the old generation.
			System.gc();
			// Spins for 300 ms, so the CPU use measured between rounds is above zero.
			for (long spin = System.nanoTime() + 300000000L; System.nanoTime() < spin;)
				Math.sqrt(spin);
		}
		assertTrue(p.heap_use > 0 && p.heap_max >= p.heap_tot && p.heap_perm > 0);
		assertTrue(p.gc_count >= 1 && p.gc_oldgen_count >= 1);
		assertTrue(p.thread_count > 1 && p.proc_fd > 0 && p.proc_fd_max >= p.proc_fd);
		assertTrue(p.cpu > 0 && p.cpu <= 100 && p.cpu_usr > 0 && p.cpu_proc > 0);
		assertTrue(p.mem > 0 && p.mem < 100 && p.disk > 0 && p.swap >= 0);
	}

	@Test
	public void activeCountedAndTimedOutEndedAsLost() throws Exception {
		// With a 60000 ms timeout, the start-time reset on ctx[1] below makes ctx[1] time out,
		// while ctx[0] stays active.
		Configure.getInstance().tx_active_timeout = 60000;
		TraceContext[] ctx = new TraceContext[2];
		CountDownLatch started = new CountDownLatch(2), done = new CountDownLatch(1);
		for (int i = 0; i < 2; i++) {
			int n = i;
			// Each thread starts its own transaction and stays alive until done is counted down,
			// so both contexts are live when the task runs.
			new Thread(() -> {
				ctx[n] = TxTrace.startTx("/active" + n);
				started.countDown();
				try {
					done.await();
				} catch (InterruptedException e) {
				}
			}).start();
		}
		started.await();
		// ctx[0] has a current SQL step and ctx[1] has none, which places them in the first two
		// active_stat slots.
		ctx[0].sql = new SqlStepX();
		ctx[1].resetStartTime(100000);
		CounterPack1 p = new CounterPack1();
		new ServiceActiveTransaction().process(p);
		done.countDown();
		assertEquals(2, p.active_tx_count);
		// By elapsed time, one transaction falls in the first slice and one in the third.
		assertArrayEquals(new short[] { 1, 0, 1 }, p.active_tx_slice);
		assertArrayEquals(new short[] { 1, 1, 0, 0, 0 }, p.active_stat);
		// The timed-out transaction is removed from the context manager; the other stays.
		assertNull(TraceContextManager.getContext(ctx[1].txid));
		assertNotNull(TraceContextManager.getContext(ctx[0].txid));
	}

	@Test
	public void agentInfoFillsThePackAndTakesTheShutdownFile() throws Exception {
		File home = Files.createTempDirectory("vdx").toFile();
		// The marker name carries this process id and sits in the directory given as
		// valvadex.home.
		File f = new File(home, "valvadex_" + SysJMX.getProcessPID() + ".shutdown");
		f.createNewFile();
		// The property is restored in finally, and set to "." if it was unset, because
		// System.setProperty rejects a null value.
		String old = System.setProperty("valvadex.home", home.getPath());
		CounterPack1 p = new CounterPack1();
		SecurityMaster.getInstance().IP = IPUtil.toInt("127.0.0.1");
		try {
			new AgentInfo().process(p);
		} finally {
			System.setProperty("valvadex.home", old == null ? "." : old);
		}
		assertEquals(SysJMX.getStartTime(), p.starttime);
		// what MeteringInfo sends as ip and mcore
		assertEquals("127.0.0.1", p.host_ip);
		assertEquals(Runtime.getRuntime().availableProcessors(), p.metering);
		// AgentInfo deletes the marker once it has seen it.
		assertFalse(f.exists());
	}
}
