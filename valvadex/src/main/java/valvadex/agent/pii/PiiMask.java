package valvadex.agent.pii;

// Personal-data masking rules, refreshed each counter cycle; this agent defines none yet.
public class PiiMask {
	/**
	 * Has no body, so repeated calls change nothing.
	 */
	public static void update() {
	}
}
