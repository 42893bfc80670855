package valvadex.agent.trace;

import valvadex.agent.conf.ConfTrace;
import valvadex.lang.step.HttpcStepX;
import valvadex.util.HashUtil;
import valvadex.util.ThreadUtil;

/**
 * Where in the application a call was made, for the calls trace_position_httpc names.
 */
public class BuildPos {
	public static void profileHttpcPos(HttpcStepX step, String url) {
		// Records the stack only for the one configured URL, matched by hash.
		if (url == null || HashUtil.hash(url) != ConfTrace._trace_position_httpc_hash) {
			return;
		}
		StackTraceElement[] s = Thread.currentThread().getStackTrace();
		// Starts at 1 to skip the frame of getStackTrace itself.
		int i = 1;
		// the frames above the agent's own are the caller's
		while (i < s.length && s[i].getClassName().startsWith("valvadex.agent.")) {
			i++;
		}
		step.param = ThreadUtil.getStackTrace(s, i);
	}
}
