/*
 * Tests counter collection. samplingScaleUpAndAutoBaseTime feeds a ServiceTransaction round with
 * transaction records and a sampling count, and checks the scaled totals and the base time it
 * derives. subSecondCyclesDroppedAndThrowingTaskIsolated starts the process-wide CountCollector
 * singleton. It watches the packs handed to a plugin task while the interval changes and while a
 * collector task keeps throwing. Both tests use static settings and singletons that later tests
 * also share.
 */
package valvadex.agent.counter;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import valvadex.Wait;
import valvadex.agent.Configure;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.counter.meter.tx.MeterService;
import valvadex.agent.counter.task.ServiceTransaction;
import valvadex.agent.plugin.PluginExtraCounter;
import valvadex.agent.trace.TraceSamplingManager;
import valvadex.lang.pack.CounterPack1;
import valvadex.lang.service.TxRecord;
import valvadex.perfx.java.PerfXTest;

// The sampling test runs first, before this class starts the shared collector.
@TestMethodOrder(MethodOrderer.MethodName.class)
public class CountCollectorTest {
	@Test
	public void subSecondCyclesDroppedAndThrowingTaskIsolated() throws Exception {
		// set through the file, so that a reload keeps the interval
		PerfXTest.conf("realtime_interval=300\n");
		List<CounterPack1> got = new CopyOnWriteArrayList<CounterPack1>();
		// Records every pack the collector hands to plugin tasks.
		ICounterTask add = got::add;
		PluginExtraCounter.tasks.add(add);
		CountCollector collector = CountCollector.getInstance();
		// This task throws on every cycle. Packs that keep reaching got afterwards show that the
		// cycle goes on past it.
		collector.tasks.add(p -> {
			throw new IllegalStateException("task");
		});
		Thread.sleep(1500);
		// a late cycle may pass, but none shorter than half a second
		assertTrue(got.stream().allMatch(p -> p.duration > 0));
		PerfXTest.conf("realtime_interval=1000\n");
		// At 1000 ms a pack with duration 1 is expected, with heap and thread figures filled in by
		// the collector's own tasks.
		Wait.until(() -> got.stream().anyMatch(p -> p.duration == 1 && p.heap_use > 0 && p.thread_count > 0));
		// the collector runs on for the other tests, with no task of its own
		collector.tasks = new ArrayList<ICounterTask>();
		int n = got.size();
		// Once the task list is replaced, a new pack arrives with heap_use 0, which shows the
		// resource tasks no longer run.
		Wait.until(() -> got.size() > n && got.get(got.size() - 1).heap_use == 0);
		PluginExtraCounter.tasks.remove(add);
	}

	@Test
	public void samplingScaleUpAndAutoBaseTime() throws Exception {
		Configure.getInstance();
		// Both flags are static, so they stay set for whatever runs later in this JVM.
		ConfTrace.trace_sampling_enabled = ConfTrace.auto_trace_basetime = true;
		ServiceTransaction st = new ServiceTransaction();
		st.process(new CounterPack1());
		for (int i = 0; i < 100; i++) {
			TxRecord tx = new TxRecord();
			tx.elapsed = 10;
			MeterService.getInstance().add(tx);
		}
		Field f = TraceSamplingManager.class.getDeclaredField("count");
		f.setAccessible(true);
		((AtomicInteger) f.get(TraceSamplingManager.getInstance())).set(50);
		CounterPack1 p = new CounterPack1();
		p.collect_interval_ms = 1000;
		st.process(p);
		assertEquals(150, p.service_count);
		assertEquals(1500, p.service_time_sum);
		assertEquals(150f, p.tps, 0.01);
		assertEquals(500, ConfTrace.trace_basetime);
	}
}
