/*
 * Writes agent log lines to {log_root}/{log_name}.log through one shared static PrintWriter, and
 * reopens it when ConfLog's root or name changes. Every println, info and color variant formats
 * its text with LogFormat.build and then calls write(), which drops the line while no writer is
 * open. When rotation is enabled, the ValvaDex-Log daemon thread wakes every 10 seconds, reopens a
 * closed writer and renames the file when the UTC day changes; about once an hour it deletes dated
 * files older than log_keep_days. LogFormat.dateHelper, set from log_timezone, dates both the
 * lines and the file names.
 */
package valvadex.agent;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.util.TimeZone;

import valvadex.Version;
import valvadex.agent.conf.ConfLog;
import valvadex.agent.util.LogFormat;
import valvadex.lang.conf.ConfObserver;
import valvadex.lang.value.MapValue;
import valvadex.util.AnsiPrint;
import valvadex.util.CompareUtil;
import valvadex.util.DateTimeHelper;
import valvadex.util.FileUtil;
import valvadex.util.IClose;
import valvadex.util.StringLongLinkedMap;
import valvadex.util.StringUtil;
import valvadex.util.ThreadUtil;

/**
 * Static logger that appends to {log_root}/{log_name}.log. The ValvaDex-Log thread renames that file
 * once a day and deletes dated files older than log_keep_days.
 */
public class Logger {

	public static String oname;
	/**
	 * Holds the time in ms at which each throttled id last passed checkOk; setMax(1000) bounds how
	 * many ids are kept.
	 */
	private static StringLongLinkedMap lastLog = new StringLongLinkedMap().setMax(1000);

	private static String logtimezone = "";

	static {
		// Re-applies the log root, name and time zone whenever the configuration changes; the
		// millisecond suffix only varies the observer key.
		ConfObserver.add("Logger-" + System.currentTimeMillis() % 1000, new Runnable() {
			public void run() {
				Logger.update(ConfLog.log_root, ConfLog.log_name);
				updateTimeZone();
			}
		});

		Logger.update(ConfLog.log_root, ConfLog.log_name);
		updateTimeZone();
	}

	/**
	 * The id-based variants drop the line when checkOk rejects the id, either because ConfLog
	 * ignores it or because it was logged within the last interval seconds.
	 */
	public static void println(String id, int interval, Object message) {
		if (checkOk(id, interval) == false) {
			return;
		}
		write(LogFormat.build(oname, id, toString(message)), false);
	}

	public static void println(String id, int interval, Throwable t) {
		if (checkOk(id, interval) == false) {
			return;
		}
		write(LogFormat.build(oname, id, t.toString()), false);
		write(ThreadUtil.getStackTrace(t), false);
	}

	public static void println(String id, int interval, Throwable t, boolean stack) {
		if (checkOk(id, interval) == false) {
			return;
		}
		write(LogFormat.build(oname, id, t.toString()), false);
		if (stack) {
			write(ThreadUtil.getStackTrace(t), false);
		}

	}
	public static void println(String id, int interval, String message, Throwable t) {
		if (checkOk(id, interval) == false) {
			return;
		}
		write(LogFormat.build(oname, id, message), false);
		write(ThreadUtil.getStackTrace(t), false);

	}

	public static void println(String id, int interval, String message, Throwable t, boolean stack) {
		if (checkOk(id, interval) == false) {
			return;
		}
		write(LogFormat.build(oname, id, message + t.getMessage()), false);
		if (stack) {
			write(ThreadUtil.getStackTrace(t), false);
		}
	}

	private static String toString(Object message) {
		return message == null ? "null" : message.toString();
	}

	public static String getCallStack(Throwable t) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		try {
			t.printStackTrace(pw);
			return sw.toString();
		} finally {
			pw.close();
		}
	}

	/**
	 * The pass time is recorded only when the line is let through. Example: sec 10, last pass at
	 * 1000000 ms, now 1005000; since 1005000 < 1010000 the line is rejected and the stored time
	 * stays, so the id passes again from 1010000. With sec 0 or below only the ignore list
	 * applies.
	 */
	public static boolean checkOk(String id, int sec) {
		if (ConfLog.isIgnoreLog(id)) {
			return false;
		}
		if (sec > 0) {
			long last = lastLog.get(id);
			long now = System.currentTimeMillis();
			if (now < last + sec * 1000) {
				return false;
			}
			lastLog.put(id, now);
		}
		return true;
	}

	/**
	 * Set by update() in the static block at the top. They take no initializer, which would run
	 * after that block and drop the writer it opened.
	 */
	static PrintWriter pw;
	static File logfile;
	private static String logname;
	private static String logroot;

	/**
	 * Every caller in this class passes sysout false. On any error the writer is closed and pw
	 * takes FileUtil.close's result, so later lines are lost until openFile succeeds again.
	 */
	private static void write(String msg, boolean sysout) {
		try {
			if (pw != null) {
				pw.println(msg);
				pw.flush();
			}
			if (sysout) {
				System.out.println(msg);
			}
		} catch (Throwable e) {
			pw = (PrintWriter) FileUtil.close(pw);
			if (sysout) {
				System.out.println(msg);
			}
		}
	}

	public static void write(String msg) {
		try {
			if (pw != null) {
				pw.print(msg);
				pw.flush();
			}
		} catch (Throwable e) {
			pw = (PrintWriter) FileUtil.close(pw);
		}
	}

	/**
	 * Returns early when the trimmed root and name match the ones in use. Otherwise it closes the
	 * current writer first, because openFile only opens a new one while pw is null.
	 */
	public static void update(String logroot, String logname) {
		logroot = StringUtil.trimEmpty(logroot);
		logname = StringUtil.trimEmpty(logname);
		if (logroot.equals(Logger.logroot) && logname.equals(Logger.logname)) {
			return;
		}
		Logger.logroot = logroot;
		Logger.logname = logname;

		pw = (PrintWriter) FileUtil.close(pw);
		try {
			openFile();
		} catch (Throwable t) {
			sysout(t.getMessage());
		}
	}

	/**
	 * Writes a banner with the version, start time and absolute path; logfile is set together with
	 * pw in openFile, so it is non-null here.
	 */
	public static void start() {
		try {
			openFile();
			if (pw != null) {
				pw.println("");
				pw.println("ValvaDex Java v" + Version.getFullVersion());
				pw.println("Start " + LogFormat.dateHelper.datetime(System.currentTimeMillis()));
				pw.println(logfile.getAbsolutePath());
				pw.println("");
				pw.flush();
			}
		} catch (Throwable t) {
			sysout(t.getMessage());
		}
	}

	public static void setProcName(String nm) {
		oname = StringUtil.truncate(nm, 50);
	}

	/**
	 * Synchronized because both the configuration observer path and the log thread call it. If the
	 * root is still not writable after mkdirs, pw stays null and lines are dropped; the file is
	 * opened in append mode.
	 */
	private static synchronized void openFile() throws IOException {
		if (pw == null) {
			File root = new File(logroot);
			if (root.canWrite() == false) {
				root.mkdirs();
			}
			if (root.canWrite() == false) {
				return;
			}
			File file = new File(root, logname + ".log");
			pw = new PrintWriter(new FileWriter(file, true));
			logfile = file;
		}
	}

	protected static void check() {
		if (ConfLog.log_rotation_enabled == false) {
			return;
		}

		if (ConfLog.log_keep_days <= 0) {
			return;
		}

		if (StringUtil.isEmpty(logname) || StringUtil.isEmpty(logroot)) {
			return;
		}

		long day = 1000 * 60 * 60 * 24;
		// Day starts come from truncating epoch ms, so they fall on UTC midnight. Example: keep 7
		// days and today's midnight D gives keep_stime D-7 days and check_stime D-10, so the loop
		// visits D-10, D-9 and D-8.
		long keep_stime = (System.currentTimeMillis() / (day)) * day - ((long) ConfLog.log_keep_days * day);
		long check_stime = keep_stime - 3 * day;

		File root = new File(logroot);

		for (long time = check_stime; time < keep_stime; time = time + day) {
			try {
				File file = new File(root, logname + "-" + LogFormat.dateHelper.yyyymmdd(time) + ".log");
				if (file.exists()) {
					file.delete();
					red("delete log: " + file);
				}

				// Numbered rotation files (.log.1, .log.2, ...) are deleted in order until the
				// first missing number, at most up to 99.
				for (int i = 1; i < 100; i++) {
					file = newFile(root, time, i);
					if (file.exists() == false) {
						break;
					}
					file.delete();
					red("delete log: " + file);
				}
			} catch (Throwable t) {
				red("delete log: " + t);
			}
		}
	}

	private static File newFile(File root, long time, int i) {
		return new File(root, logname + "-" + LogFormat.dateHelper.yyyymmdd(time) + ".log." + i);
	}

	public static void println(String message) {
		write(LogFormat.build(oname, message), false);
	}

	public static void println(String message, Throwable t) {
		write(LogFormat.build(oname, message), false);
		write(ThreadUtil.getStackTrace(t), false);
	}

	public static void println(String id, String message) {
		message = LogFormat.build(oname, id, message);
		write(message, false);
	}

	public static void println(String id, String message, Throwable t) {
		message = LogFormat.build(oname, id, message);
		write(message, false);
		write(ThreadUtil.getStackTrace(t), false);
	}
	public static void print(String id, String message) {
		message = LogFormat.build(oname, id, message);
		write(message, false);
	}

	public static void info(String id, String message) {
		message = LogFormat.build(oname, id, message);
		write(message, false);
	}

	/**
	 * Declared before logThread, so it is already set when the thread's field initializers use it.
	 */
	static long ROTATION_UNIT = 1000L * 60L * 60L * 24L;// 1일마다

	static Thread logThread = new Thread() {
		// Starts at class load, so the first deletion pass runs about an hour later.
		long last = System.currentTimeMillis();
		long lastDateUnit = (System.currentTimeMillis() / ROTATION_UNIT) * ROTATION_UNIT;

		public void run() {
			// The loop ends once logThread no longer refers to this thread.
			while (logThread == Thread.currentThread()) {
				try {
					if (ConfLog.log_rotation_enabled)
						process();
				} catch (Throwable e) {
				}
				try {
					Thread.sleep(10000);
				} catch (InterruptedException e) {
				}
			}
		}

		public synchronized void process() {
			long now = System.currentTimeMillis();
			if (now > last + (1000 * 60 * 60)) {
				last = now;
				Logger.check();
			}
			long nowDateUnit = (System.currentTimeMillis() / ROTATION_UNIT) * ROTATION_UNIT;
			if (logfile == null || logfile.exists() == false || lastDateUnit == nowDateUnit) {
				// do nothing
			} else {
				// logging to another file
				pw = (PrintWriter) FileUtil.close(pw);
				// A file of 100 bytes or less is not renamed and goes on receiving lines after it
				// is reopened.
				if (logfile.length() > 100) {
					try {
						// The file is named after the previous day; if that name is taken, .log.1,
						// .log.2 and so on are tried until one is free.
						File toFile = new File(logfile.getParent(),
								logname + "-" + LogFormat.dateHelper.yyyymmdd(System.currentTimeMillis() - ROTATION_UNIT)
										+ ".log");
						for (int n = 1; toFile.exists(); n++) {
							toFile = new File(logfile.getParent(),
									logname + "-"
											+ LogFormat.dateHelper.yyyymmdd(System.currentTimeMillis() - ROTATION_UNIT)
											+ ".log." + n);

						}
						logfile.renameTo(toFile);
					} catch (Throwable t) {
					}
				}
			}

			lastDateUnit = nowDateUnit;
			try {
				// Runs on every pass; it does nothing while a writer is open and reopens one after
				// a write error or a rotation has cleared it.
				openFile();
			} catch (Throwable t) {
				sysout(t.getMessage());
			}
		}

	};
	static {
		logThread.setName("ValvaDex-Log");
		logThread.setDaemon(true);
		logThread.start();
	}

	/**
	 * Standalone writer that is separate from the shared log; the file is truncated when opened,
	 * and if opening fails println does nothing.
	 */
	public static class FileLog implements IClose {

		private PrintWriter out;

		public FileLog(String filename) {
			try {
				out = new PrintWriter(new FileWriter(filename));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public void println(String message) {
			if (out == null) {
				return;
			}
			out.println(LogFormat.dateHelper.datetime(System.currentTimeMillis()) + " " + message);
			out.flush();
		}

		public void close() {
			FileUtil.close(out);
		}
	}

	/**
	 * Maps at most 100 names to their sizes: the current {name}.log plus files whose text between
	 * "{name}-" and the first dot is 8 characters long and parses to a date no older than one
	 * month, as in {name}-yyyymmdd.log.2.
	 */
	public static MapValue getLogFiles() {

		long agoOneMonthTime = LogFormat.dateHelper.getMonth(System.currentTimeMillis(), -1);
		
		MapValue out = new MapValue();
		String valvadex_prefix = logname;
		File dir = new File(logroot);
		File curFile = new File(dir, logname + ".log");
		if (curFile.exists()) {
			out.put(curFile.getName(), curFile.length());
		}
		File[] files = dir.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			if (files[i].isDirectory()) {
				continue;
			}
			String name = files[i].getName();
			if (name.startsWith(valvadex_prefix + "-")) {
				int x = name.indexOf('.');
				if (x < 0) {
					continue;
				}
				String date = name.substring(valvadex_prefix.length() + 1, x);
				if( date.length()!=8){
					continue;
				}
				if(LogFormat.dateHelper.yyyymmdd(date)< agoOneMonthTime){
					continue;
				}
				try {
					out.put(files[i].getName(), files[i].length());
				} catch (Exception e) {
				}
				if (out.size() >= 100) {
					break;
				}
			}
		}
		return out;
	}

	/**
	 * before is the start offset of the text; next is the endpos for the following window, or -1
	 * when that window would pass the end of the file.
	 */
	public static class LogData {
		public long before;
		public long next;
		public String text;

		public LogData(long pre, long next, String text) {
			this.before = pre;
			this.next = next;
			this.text = text;
		}

	}

	/**
	 * Returns up to length bytes ending at endpos, or at the end of the file when endpos is
	 * negative. Example: a 5000-byte file with endpos -1 and length 1000 gives bytes 4000 to 5000,
	 * and next is -1; with endpos 2000 it gives bytes 1000 to 2000 and next is 3000.
	 */
	public static LogData read(String file, long endpos, long length) {

		if (file == null || length == 0) {
			return null;
		}

		String valvadex_prefix = logname;
		if (!file.startsWith(valvadex_prefix)) {
			return null;
		}
		// only plain file names inside the log directory may be read
		if (file.indexOf('/') >= 0 || file.indexOf('\\') >= 0) {
			return null;
		}

		File dir = new File(logroot);
		File log = new File(dir, file);
		if (endpos < 0) {
			endpos = log.length();
		}

		long start = Math.max(0, endpos - length);
		if (log.canRead() && log.length() >= start) {

			long available = log.length() - start;
			long readable = Math.min(available, length);
			byte[] buff = new byte[(int) readable];
			RandomAccessFile r = null;
			try {
				r = new RandomAccessFile(log, "r");
				r.seek(start);
				r.read(buff);
				long next = r.getFilePointer();
				if (next + length > r.length()) {
					next = -1;
				} else {
					next += length;
				}

				// The bytes are decoded with the platform default charset.
				return new LogData(start, next, new String(buff));
			} catch (Throwable e) {
			} finally {
				FileUtil.close(r);
			}
		}
		return null;
	}

	static long last_open_error = 0;

	/**
	 * Prints at most one message per minute to stdout; any other message within that minute is
	 * dropped.
	 */
	private static void sysout(String message) {

		long now = System.currentTimeMillis();
		if (now - last_open_error >= 1000 * 60) {
			last_open_error = now;
			System.out.println(message);
		}

	}

	public static void red(String m) {
		write(LogFormat.build(oname, AnsiPrint.red(m)), false);
	}

	public static void green(String m) {
		write(LogFormat.build(oname, AnsiPrint.green(m)), false);
	}

	public static void green(String id, String m) {
		m = LogFormat.build(oname, id, AnsiPrint.green(m));
		write(m, false);
	}

	public static void yellow(String m) {
		write(LogFormat.build(oname, AnsiPrint.yellow(m)), false);
	}

	public static void yellow(String id, String m) {
		m = LogFormat.build(oname, id, AnsiPrint.yellow(m));
		write(m, false);
	}

	/**
	 * Acts only when log_timezone has changed since the last call; the new dateHelper affects line
	 * timestamps, rotated file names and the dates that check deletes by.
	 */
	protected static void updateTimeZone() {

		try {
			if (CompareUtil.equals(logtimezone, ConfLog.log_timezone) == false) {
				logtimezone = ConfLog.log_timezone;
				if (StringUtil.isEmpty(logtimezone) == false && "GMT".equalsIgnoreCase(logname) == false) {
					TimeZone timezone = TimeZone.getTimeZone(logtimezone);
					LogFormat.dateHelper = DateTimeHelper.getDateTimeHelper(timezone);
				} else {
					LogFormat.dateHelper = DateTimeHelper.getDateTimeHelper();
				}
			}
		} catch (Throwable e) {
		}
	}

}
