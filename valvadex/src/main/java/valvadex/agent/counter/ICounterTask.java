package valvadex.agent.counter;

import valvadex.lang.pack.CounterPack1;

// one step of the counter cycle: fills its part of the pack
public interface ICounterTask {
	/**
	 * Called once per counter cycle on the collector thread. A throw is logged and the next task
	 * still runs.
	 */
	void process(CounterPack1 p);
}
