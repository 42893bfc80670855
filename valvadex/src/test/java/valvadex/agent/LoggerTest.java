/*
 * Checks that Logger writes to log_root/log_name.log, renames that file by date when the day
 * changes, deletes files older than log_keep_days, and serves byte ranges of its files. start
 * writes the settings, reloads Configure and then starts the Logger, so the logger opens its files
 * under this test's temporary directory. Rotation is forced without waiting a day: the log
 * thread's private lastDateUnit is moved back by one ROTATION_UNIT through reflection, and its
 * private process method is called directly.
 */
package valvadex.agent;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import valvadex.agent.conf.ConfLog;
import valvadex.agent.util.LogFormat;
import valvadex.lang.value.MapValue;

public class LoggerTest {

	static File start() throws Exception {
		File home = ConfigureTest.home();
		ConfigureTest.write(home, "log_root=" + home + "/logs\nlog_name=agent\nlog_keep_days=2\n");
		Configure.getInstance().reload();
		Logger.start();
		return new File(home, "logs");
	}

	/**
	 * Formats a time as yyyymmdd with the same helper the logger uses, so the expected file names
	 * match the rotated ones.
	 */
	static String day(long time) {
		return LogFormat.dateHelper.yyyymmdd(time);
	}

	@Test
	public void writesRotatesAndDeletes() throws Exception {
		File root = start();
		Logger.println("T1", 0, "first line of the agent log, long enough to be worth rotating away");
		File log = new File(root, "agent.log");
		assertTrue(new String(Files.readAllBytes(log.toPath())).contains("first line of the agent log"));

		// the log thread's pass after the day changed renames the file and opens a new one
		Field last = Logger.logThread.getClass().getDeclaredField("lastDateUnit");
		last.setAccessible(true);
		// Moving the last seen unit back by one unit makes the next process call see a day change,
		// so it renames agent.log to yesterday's dated name.
		last.setLong(Logger.logThread, last.getLong(Logger.logThread) - Logger.ROTATION_UNIT);
		Method process = Logger.logThread.getClass().getDeclaredMethod("process");
		process.setAccessible(true);
		process.invoke(Logger.logThread);
		long dayMs = Logger.ROTATION_UNIT;
		File rotated = new File(root, "agent-" + day(System.currentTimeMillis() - dayMs) + ".log");
		assertTrue(rotated.exists());
		// After rotation, new lines go to a freshly opened agent.log.
		Logger.println("second");
		assertTrue(new String(Files.readAllBytes(log.toPath())).contains("second"));

		// Rounds the current time down to the start of the current rotation unit, so the dates
		// below fall on whole units.
		long now = (System.currentTimeMillis() / dayMs) * dayMs;
		// With log_keep_days=2, the file three units old and its ".1" copy must both be deleted by
		// check, while the ".1" file one unit old must survive.
		File old = new File(root, "agent-" + day(now - 3 * dayMs) + ".log");
		File oldCopy = new File(root, old.getName() + ".1");
		File kept = new File(root, "agent-" + day(now - dayMs) + ".log.1");
		for (File f : new File[] { old, oldCopy, kept }) {
			Files.write(f.toPath(), "x".getBytes());
		}
		Logger.check();
		assertFalse(old.exists());
		assertFalse(oldCopy.exists());
		assertTrue(kept.exists());

		// The map is keyed by file name and lists both the current log and the rotated one.
		MapValue files = Logger.getLogFiles();
		assertNotNull(files.get("agent.log"));
		assertNotNull(files.get(rotated.getName()));
	}

	@Test
	public void readReturnsTheAskedRangeOnly() throws Exception {
		File root = start();
		byte[] data = new byte[5000];
		for (int i = 0; i < data.length; i++) {
			// 5000 bytes of the letters a to z repeated, so every byte range has distinct,
			// checkable text.
			data[i] = (byte) ('a' + i % 26);
		}
		Files.write(new File(root, "agent-20260101.log").toPath(), data);
		// Asking for 1000 bytes ending at 2000 gives the text of bytes 1000 to 1999; before is
		// 1000, where this read began, and next is 3000.
		Logger.LogData d = Logger.read("agent-20260101.log", 2000, 1000);
		assertEquals(1000, d.before);
		assertEquals(3000, d.next);
		assertEquals(new String(data, 1000, 1000), d.text);
		// An end of -1 reads the last 1000 bytes of the file: before is 5000 - 1000 = 4000, and
		// next is -1 because there is nothing after them.
		d = Logger.read("agent-20260101.log", -1, 1000);
		assertEquals(4000, d.before);
		assertEquals(-1, d.next);
		// A name carrying path segments and a name that does not start with the log name both
		// return null instead of text.
		assertNull(Logger.read("agent-../../etc/passwd", -1, 1000));
		assertNull(Logger.read("other.log", -1, 1000));
		assertEquals(ConfLog.log_name, "agent");
	}
}
