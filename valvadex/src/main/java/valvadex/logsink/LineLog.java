package valvadex.logsink;

import valvadex.lang.pack.LogSinkPack;
import valvadex.util.DateUtil;

/**
 * A log line on its way to the collector; it is its own pack, so the sender writes it as is.
 */
public class LineLog extends LogSinkPack {
	{
		// Stamped when the line is made, not when it is sent.
		time = DateUtil.now();
	}

	public String toString() {
		return category + " " + tags + " " + fields + " " + content;
	}
}
