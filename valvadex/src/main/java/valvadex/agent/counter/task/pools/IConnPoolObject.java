package valvadex.agent.counter.task.pools;

import valvadex.util.IntIntMap;

// reader of one pool library: adds its pools' active and idle connections by pool hash
public interface IConnPoolObject {
	String id();

	/**
	 * Adds into both maps by pool hash; false means this reader counted nothing.
	 */
	boolean process(IntIntMap db_num_active, IntIntMap db_num_idle);
}
