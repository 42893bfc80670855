package valvadex.logsink;

import valvadex.logsink.fw.LogTracer;

public class SenderUtil {
	/**
	 * Queues a line the agent wrote itself, as it is.
	 */
	public static void send(LineLog log) {
		// No checkLogContent here, so the caller's content goes uncut.
		LogTracer.send(log);
	}
}
