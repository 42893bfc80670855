package valvadex.agent.trace.urlnorm;

// Rebuilds the URL normalization table, checked each counter cycle; this agent keeps none yet.
public class RebuildUrlNormScheduler {
	/**
	 * The body is empty, so calling it every cycle has no effect and cannot throw.
	 */
	public static void checkBuildScanOrReset() {
	}
}
