package valvadex.logsink;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfLogSink;
import valvadex.agent.trace.Alert;

public class LineLogUtil {
	/**
	 * Both start at 0, so the first drop is logged and alerted at once.
	 */
	private static long lastLog, lastAlert;

	/**
	 * Sets the content, cut to logsink_line_size. With the content limit on, content longer than
	 * logsink_limit_content_length is dropped (content stays null), which the agent log and an
	 * alert tell at most once per their silent times.
	 */
	public static void checkLogContent(LineLog log, String content) {
		// Null content leaves log.content as it was.
		if (content == null) {
			return;
		}
		int len = content.length();
		// The length check comes before the cut, so an over-limit line is dropped whole rather
		// than cut.
		if (ConfLogSink.logsink_limit_content_enabled && len > ConfLogSink.logsink_limit_content_length) {
			long now = System.currentTimeMillis();
			String msg = log.category + " line of " + len + " chars over logsink_limit_content_length, dropped";
			if (ConfLogSink.debug_logsink_limit_content_enabled
					&& now - lastLog >= ConfLogSink.logsink_limit_content_log_silent_time) {
				lastLog = now;
				Logger.println("LogSink", msg);
			}
			if (ConfLogSink.logsink_limit_content_alert_enabled
					&& now - lastAlert >= ConfLogSink.logsink_limit_content_alert_silent_time) {
				lastAlert = now;
				Alert.event("LOGSINK_LIMIT_CONTENT", 20, msg);
			}
			// content stays null here, which StdSender checks before sending.
			return;
		}
		// For example, with logsink_line_size 4, "abcdef" becomes "abcd".
		log.content = len > ConfLogSink.logsink_line_size ? content.substring(0, ConfLogSink.logsink_line_size) : content;
	}
}
