package valvadex.agent.counter.task;

import valvadex.agent.counter.ICounterTask;
import valvadex.agent.counter.task.res.util.JmxIBMProxy;
import valvadex.agent.counter.task.res.util.JmxProxy;
import valvadex.agent.counter.task.res.util.JmxSunProxy;
import valvadex.lang.pack.CounterPack1;
import valvadex.util.SystemUtil;

/**
 * System CPU, memory and swap from the JVM's OS bean, and the disk use ThreadDiskUsage measures.
 */
public class ResSysCPU implements ICounterTask {
	/**
	 * The IBM JVM gets its own proxy; all others use the Sun one.
	 */
	JmxProxy proxy = SystemUtil.IS_JAVA_IBM ? new JmxIBMProxy() : new JmxSunProxy();

	public void process(CounterPack1 p) {
		p.cpu = proxy.cpu();
		p.mem = proxy.mem();
		p.swap = proxy.swap();
		// Takes the last value ThreadDiskUsage stored; nothing is measured here.
		p.disk = ThreadDiskUsage.disk;
	}
}
