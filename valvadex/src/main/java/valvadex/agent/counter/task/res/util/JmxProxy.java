/*
 * Contract for system and process CPU, memory and swap readings.
 */
package valvadex.agent.counter.task.res.util;

public interface JmxProxy {
	public float cpu();

	public float processCpu();

	public float mem();

	public long memUseTotal();

	public float swap();
}
