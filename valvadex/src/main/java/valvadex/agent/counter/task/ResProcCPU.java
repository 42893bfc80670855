package valvadex.agent.counter.task;

import valvadex.agent.counter.ICounterTask;
import valvadex.lang.pack.CounterPack1;
import valvadex.util.SysJMX;

/**
 * Process CPU in percent of all cores since the previous cycle; the first cycle only records the
 * baseline.
 */
public class ResProcCPU implements ICounterTask {
	long lastCpu, lastTime;
	/**
	 * Read once when the task is created.
	 */
	int cores = Runtime.getRuntime().availableProcessors();

	public void process(CounterPack1 p) {
		long cpu = SysJMX.getProcessCPUnano();
		long now = System.nanoTime();
		// The guard skips a zero or backward span, which would divide by zero or go negative.
		if (lastTime != 0 && now > lastTime) {
			// E.g. 2e9 ns of CPU over 1e9 ns of wall time on 4 cores gives 50.
			p.cpu_proc = (cpu - lastCpu) * 100f / (now - lastTime) / cores;
		}
		lastCpu = cpu;
		lastTime = now;
	}
}
