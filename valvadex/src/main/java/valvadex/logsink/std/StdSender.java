package valvadex.logsink.std;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfLogSink;
import valvadex.logsink.LineLog;
import valvadex.logsink.LineLogUtil;
import valvadex.logsink.fw.LogTracer;

/**
 * Stands in for a standard stream: every byte still reaches the stream it replaced, and each
 * complete line is also sent, on the writing thread so it carries its transaction.
 */
class StdSender extends OutputStream {
	private final PrintStream out;
	private final boolean err;
	private final ByteArrayOutputStream line = new ByteArrayOutputStream();

	StdSender(PrintStream out, boolean err) {
		this.out = out;
		this.err = err;
	}

	public void write(int b) {
		// Goes through the synchronized array write, so bytes from several threads do not mix
		// inside one call.
		write(new byte[] { (byte) b }, 0, 1);
	}

	public synchronized void write(byte[] b, int off, int len) {
		// Everything passes through first, whether sending is on or not.
		out.write(b, off, len);
		for (int i = off; i < off + len; i++) {
			// '\r' is skipped so CRLF lines send without it; a line without a final '\n' waits in
			// the buffer.
			if (b[i] == '\n') {
				send();
			} else if (b[i] != '\r' && line.size() < ConfLogSink.logsink_line_size) {
				// no more of a line is kept than is sent
				line.write(b[i]);
			}
		}
	}

	public void flush() {
		out.flush();
	}

	private void send() {
		// Decoded with the platform default charset.
		String s = line.toString();
		line.reset();
		try {
			if (err ? ConfLogSink.logsink_stderr_enabled : ConfLogSink.logsink_stdout_enabled) {
				LineLog log = new LineLog();
				log.category = err ? ConfLogSink.logsink_category_stderr : ConfLogSink.logsink_category_stdout;
				LineLogUtil.checkLogContent(log, s);
				// Lines of 0 or 1 chars are not sent, nor ones checkLogContent dropped.
				if (log.content != null && log.content.length() > 1) {
					LogTracer.logdirect(log);
				}
			}
		} catch (Throwable t) {
			// Failures are logged and never thrown, so the application's print call still returns.
			Logger.println("LogSinkStd", 10, t);
		}
	}
}
