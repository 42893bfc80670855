package valvadex.agent.counter;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import valvadex.agent.Configure;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.counter.meter.tx.MeterService;
import valvadex.agent.counter.task.ServiceTransaction;
import valvadex.agent.plugin.PluginExtraCounter;
import valvadex.agent.trace.TraceSamplingManager;
import valvadex.lang.pack.CounterPack1;
import valvadex.lang.service.TxRecord;

public class CountCollectorTest {
	@Test
	public void subSecondCyclesDroppedAndThrowingTaskIsolated() throws Exception {
		Configure conf = Configure.getInstance();
		conf.realtime_interval = 300;
		List<CounterPack1> got = new CopyOnWriteArrayList<CounterPack1>();
		PluginExtraCounter.tasks.add(got::add);
		CountCollector.getInstance().tasks.add(p -> {
			throw new IllegalStateException("task");
		});
		Thread.sleep(1500);
		assertTrue(got.isEmpty());
		conf.realtime_interval = 1000;
		Thread.sleep(3500);
		CounterPack1 p = got.get(got.size() - 1);
		assertEquals(1, p.duration);
		assertTrue(p.heap_use > 0 && p.thread_count > 0);
	}

	@Test
	public void samplingScaleUpAndAutoBaseTime() throws Exception {
		Configure.getInstance();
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
