/*
 * Tests the log sink hooks end to end, plus the rules applied to queued lines. The shared field q
 * is installed as LogTracer.sender, so every line a hook or LogTracer call produces lands in
 * q.queue. take() turns the queue head into one comparable string: "category tags+fields content".
 * Tests flip static ConfLogSink flags before driving either rewritten App code or LogTracer
 * directly, then drain the queue in order.
 */
package valvadex.logsink.fw;

import static org.junit.jupiter.api.Assertions.*;
import static valvadex.agent.conf.ConfLogSink.*;

import java.io.*;
import java.util.logging.*;

import org.junit.jupiter.api.Test;

import ch.qos.logback.classic.LoggerContext;
import valvadex.agent.ClassDesc;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.asm.*;
import valvadex.agent.asm.logsink.*;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.conf.ConfHook;
import valvadex.agent.trace.TraceContext;
import valvadex.logsink.LineLog;
import valvadex.logsink.std.StdOutSenderThread;
import valvadex.org.objectweb.asm.ClassVisitor;

public class LogSinkTest {
	LogSenderThread q = LogTracer.sender = new LogSenderThread();

	/**
	 * Reads the head through queue.get(0); the tests expect null here once every queued line has
	 * been read.
	 */
	String take() {
		LineLog l = (LineLog) q.queue.get(0);
		return l == null ? null : l.category + " " + l.tags + l.fields + " " + l.content;
	}

	public static class App {
		public void log(LogRecord r) {
		}

		public static void run(int n) {
			new LoggerContext().getLogger("app").info("hello {}", n);
			org.apache.juli.logging.LogFactory.getLog("tc").warn("port busy");
		}
	}

	@Test
	public void julRecordInATransaction() throws Throwable {
		String app = App.class.getName();
		// Only LoggerUtilCV is applied, so App.log becomes the hooked method and its LogRecord
		// argument is captured.
		Class<?> c = new Rewrite(new String[0], new IASM() {
			public ClassVisitor transform(ClassVisitor cv, String n, ClassDesc d) {
				return new LoggerUtilCV(cv, HookingSet.getHookingMethodSet(app + ".log").get(0), n);
			}
		}).define(app, Rewrite.bytes(app));
		LogRecord r = new LogRecord(Level.WARNING, "disk low");
		r.setLoggerName("app");
		r.setThrown(new IOException());
		// The call runs inside a transaction, so the captured line gets an @txid field that
		// matches ctx.txid.
		TraceContext ctx = TxTrace.startTx("/jul");
		logsink_logger_util_enabled = true;
		c.getMethod("log", LogRecord.class).invoke(c.getConstructor().newInstance(), r);
		TxTrace.endTx(ctx, null);
		String s = take();
		assertTrue(s.startsWith("LogRecord {exception=java.io.IOException, level=WARNING, loggerName=app"), s);
		assertTrue(s.contains("{@txid=" + ctx.txid + "} disk low\njava.io.IOException: null\n\tvalvadex."), s);
		assertNull(take());
	}

	@Test
	public void logbackTomcatAndCustomHooks() throws Throwable {
		logsink_logback_enabled = logsink_tomcat_enabled = logsink_custom_enabled = true;
		String app = App.class.getName();
		// The custom pattern hooks App.run itself, so its argument 42 is queued before anything
		// run logs. It is reset afterwards because the setting is static.
		ConfHook.hooklog_custom_patterns = app + ".run";
		new Rewrite(new String[] { "ch.qos.logback.", "org.apache.juli.", app }, new LogBackASM(), new TomcatLogASM(),
				new LogCustomASM()).loadClass(app).getMethod("run", int.class).invoke(null, 42);
		ConfHook.hooklog_custom_patterns = "";
		// Queue order follows call order: the custom hook on entry, then the logback info, then
		// the tomcat warn.
		assertEquals("AppLog {}{} 42", take());
		assertEquals("AppLog {}{} [INFO] hello 42", take());
		assertEquals("AppServer {level=WARNING}{} port busy", take());
	}

	@Test
	public void stdoutStillPrints() {
		PrintStream out = System.out;
		ByteArrayOutputStream shown = new ByteArrayOutputStream();
		// The console is swapped for a buffer to show that echoing continues whether or not the
		// sink is on.
		System.setOut(new PrintStream(shown, true));
		logsink_stdout_enabled = true;
		StdOutSenderThread.getInstance();
		System.out.println("x");
		System.out.println("hi there");
		logsink_stdout_enabled = false;
		System.out.println("off");
		System.setOut(out);
		assertEquals("x\nhi there\noff\n", shown.toString());
		// Only "hi there" reaches the queue; "off" was printed after the flag was cleared.
		assertEquals("AppStdOut {}{} hi there", take());
		assertNull(take());
	}

	@Test
	public void rules() {
		logsink_custom_enabled = logsink_tomcat_enabled = logsink_limit_content_enabled = true;
		logsink_line_size = 5;
		logsink_limit_content_length = 12;
		// "hello world" is 11 characters, within the 12 limit, and is then cut to the 5-character
		// line size, giving "hello". "too long line" is 13 characters and is expected not to be
		// queued.
		LogTracer.logcustom("hello world");
		LogTracer.logcustom("too long line");
		LogTracer.tomcat("error", "x");
		assertEquals("AppLog {}{} hello", take());
		assertNull(take());
		logsink_custom_enabled = logsink_limit_content_enabled = false;
		logsink_line_size = 512;
		LogTracer.logcustom("off");
		// With capacity 1, the second send finds the queue full, so the size stays 1.
		logsink_queue_size = 1;
		LogTracer.send(new LineLog());
		LogTracer.send(new LineLog());
		logsink_queue_size = 1000;
		assertEquals(1, q.queue.size());
	}
}
