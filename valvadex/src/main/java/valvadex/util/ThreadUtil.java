/*
 * Helpers for sleeping without checked exceptions and for rendering stack traces and thread
 * headers as text.
 */
package valvadex.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.ThreadInfo;

public class ThreadUtil {
	public static void sleep(long ms) {
		try {
			// An interrupt ends the sleep early and is swallowed, so the thread's interrupt flag
			// stays cleared.
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	/** What printStackTrace prints, causes included, without the final line break. */
	public static String getStackTrace(Throwable t) {
		StringWriter w = new StringWriter();
		t.printStackTrace(new PrintWriter(w));
		return w.toString().stripTrailing();
	}

	/** One "\tat frame" line per element, from skip on. */
	public static String getStackTrace(StackTraceElement[] stack, int skip) {
		StringBuilder sb = new StringBuilder();
		for (int i = skip; i < stack.length; i++) {
			// Only the first line lacks the leading newline, so skip 1 over three frames gives two
			// lines.
			sb.append(i > skip ? "\n\tat " : "\tat ").append(stack[i]);
		}
		return sb.toString();
	}

	public static String getDumpStack(StackTraceElement[] stack) {
		return getStackTrace(stack, 0);
	}

	public static String getThreadHead(ThreadInfo info) {
		return "\"" + info.getThreadName() + "\" Id=" + info.getThreadId();
	}
}
