package valvadex.agent.counter.task.pools;

// connections of one pool name, summed over its pool objects
public class CNT {
	public int act, idle;

	/**
	 * Adds rather than sets, so pools sharing a name are summed.
	 */
	public void add(int act, int idle) {
		this.act += act;
		this.idle += idle;
	}
}
