/*
 * Turns log text from several logging sources into LineLog records, tags them with the current
 * trace context, and queues them on one shared sender. Each entry point checks its own ConfLogSink
 * flag and builds a LineLog with a category. It then passes the text through
 * LineLogUtil.checkLogContent, which fills lineLog.content, and drops the record when content ends
 * up null. Surviving records go through addTxTag and then sender.add. send, logdirect and
 * addTraceTag let callers supply a prebuilt LineLog and choose whether tagging, sending or both
 * happen.
 */
package valvadex.logsink.fw;

import java.util.logging.LogRecord;

import valvadex.agent.conf.ConfLogSink;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.logsink.LineLog;
import valvadex.logsink.LineLogUtil;

public class LogTracer {

	/**
	 * Fetched once when the class loads, so every entry point below queues into the same sender
	 * instance.
	 */
	static LogSenderThread sender = LogSenderThread.getInstance();

	public static void logcustom(String content) {
		if (ConfLogSink.logsink_custom_enabled && content != null) {
			LineLog lineLog = new LineLog();
			lineLog.category = ConfLogSink.logsink_category_custom;
			LineLogUtil.checkLogContent(lineLog, content);
			if (lineLog.content != null) {
				addTxTag(lineLog);
				sender.add(lineLog);
			}
		}
	}

	public static void logback(Object content) {
		if (ConfLogSink.logsink_logback_enabled && content != null) {
			LineLog lineLog = new LineLog();
			lineLog.category = ConfLogSink.logsink_category_logback;
			LineLogUtil.checkLogContent(lineLog, String.valueOf(content));
			if (lineLog.content != null) {
				addTxTag(lineLog);
				sender.add(lineLog);
			}
		}
	}

	/**
	 * Returns the same builder it was given, whether or not anything was logged, so a caller can
	 * use the result in place of the argument.
	 */
	public static StringBuilder log4j(StringBuilder content) {
		if (ConfLogSink.logsink_logback_enabled && content != null) {
			LineLog lineLog = new LineLog();
			lineLog.category = ConfLogSink.logsink_category_log4j;
			LineLogUtil.checkLogContent(lineLog, content.toString());
			if (lineLog.content != null) {
				addTxTag(lineLog);
				sender.add(lineLog);
			}
		}
		return content;
	}

	public static void tomcat(String method, Object content) {
		if (ConfLogSink.logsink_tomcat_enabled) {
			LineLog lineLog = new LineLog();
			lineLog.category = ConfLogSink.logsink_category_tomcat;
			// Content is not null-checked here: String.valueOf(null) yields the four-character
			// text "null", which passes the length test below.
			LineLogUtil.checkLogContent(lineLog, String.valueOf(content));
			// Requires more than one character, so an empty or single-character message is dropped
			// after checkLogContent.
			if (lineLog.content != null && lineLog.content.length() > 1) {
				// map the logging method name to a java.util.logging level name
				String level = "INFO";
				// For example, "warn" gives WARNING, and "error" or "fatal" gives SEVERE. Any
				// other name, including a null method, keeps INFO, because equals is called on the
				// literal.
				if ("warn".equals(method)) {
					level = "WARNING";
				} else if ("error".equals(method) || "fatal".equals(method)) {
					level = "SEVERE";
				}
				lineLog.tags.put("level", level);
				addTxTag(lineLog);
				sender.add(lineLog);
			}
		}
	}

	public static void loggerUtil(LogRecord record) {
		if (!ConfLogSink.logsink_logger_util_enabled) {
			return;
		}
		if (record == null) {
			return;
		}
		LineLog lineLog = new LineLog();
		// The category is a fixed text here rather than a ConfLogSink setting, unlike the other
		// entry points.
		lineLog.category = "LogRecord";

		LineLogUtil.checkLogContent(lineLog, String.valueOf(record.getMessage()));

		StringBuilder sb = new StringBuilder();
		Throwable ex = record.getThrown();
		if (ex != null) {
			lineLog.tags.put("exception", ex.getClass().getName());
			sb.append(ex.getClass().getName()).append(": ").append(ex.getMessage()).append("\n");
			StackTraceElement[] stackTraceElements = ex.getStackTrace();
			// Caps the trace at 50 frames. An exception with 120 frames contributes its header
			// line plus 50 tab-indented frame lines.
			final int len = Math.min(50, stackTraceElements.length);
			for (int i = 0; i < len; i++) {
				sb.append("\t").append(stackTraceElements[i]);
				sb.append("\n");
			}
			// The exception block goes after the message on a new line, and the exception class
			// name is also kept separately as a tag.
			lineLog.content = lineLog.content + "\n" + sb.toString();
		}
		if (lineLog.content != null && lineLog.content.length() > 1) {
			if (record.getLevel() != null) {
				lineLog.tags.put("level", record.getLevel().getName());
			}
			if (record.getLoggerName() != null) {
				lineLog.tags.put("loggerName", record.getLoggerName());
			}
			if (record.getSourceClassName() != null) {
				lineLog.tags.put("sourceClass", record.getSourceClassName());
			}
			if (record.getSourceMethodName() != null) {
				lineLog.tags.put("sourceMethod", record.getSourceMethodName());
			}
			if (record.getResourceBundleName() != null) {
				lineLog.tags.put("resourceBundle", record.getResourceBundleName());
			}
			// Only positive sequence numbers and thread ids are tagged, so a zero value leaves the
			// tag out.
			if (record.getSequenceNumber() > 0) {
				lineLog.tags.put("sequenceNumber", record.getSequenceNumber());
			}
			if (record.getThreadID() > 0) {
				lineLog.tags.put("threadId", record.getThreadID());
			}
			addTxTag(lineLog);
			sender.add(lineLog);
		}
	}

	/**
	 * Queues the record as given, with no trace tagging, unlike logdirect.
	 */
	public static void send(LineLog lineLog) {
		sender.add(lineLog);
	}

	public static void addTraceTag(LineLog lineLog) {
		addTxTag(lineLog);
	}

	public static void logdirect(LineLog lineLog) {
		addTxTag(lineLog);
		sender.add(lineLog);
	}

	/**
	 * Does nothing for a null record or when the current thread has no local trace context. txid,
	 * mtid and custid are governed only by their own flags and are skipped when zero or empty.
	 * login and httphost also need logsink_trace_enabled. The @-prefixed values go into fields,
	 * while httphost goes into tags.
	 */
	private static void addTxTag(LineLog lineLog) {
		if (lineLog == null) {
			return;
		}

		TraceContext ctx = TraceContextManager.getLocalContext();

		if (ctx != null) {
			if (ConfLogSink.logsink_trace_txid_enabled && ctx.txid != 0) {
				lineLog.fields.put("@txid", ctx.txid);
			}
			if (ConfLogSink.logsink_trace_mtid_enabled && ctx.mtid != 0) {
				lineLog.fields.put("@mtid", ctx.mtid);
			}
			if (ConfLogSink.logsink_trace_custid_enabled && ctx.custid != null && ctx.custid.length() > 0) {
				lineLog.fields.put("@custid", ctx.custid);
			}

			if (ConfLogSink.logsink_trace_enabled) {
				if (ConfLogSink.logsink_trace_login_enabled && ctx.login != null) {
					lineLog.fields.put("@login", ctx.login);
				}

				if (ConfLogSink.logsink_trace_httphost_enabled && ctx.http_host != null) {
					lineLog.tags.put("httphost", ctx.http_host);
				}
			}
		}
	}
}
