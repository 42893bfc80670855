/*
 * A low-priority daemon thread that wakes every diagnosis_interval and, while diagnosis and thread
 * dumping are enabled, appends a JVM thread dump to a gzip file named after the minute its series
 * began. A series stops after diagnosis_thread_dump_count dumps. A new series with a new file id
 * starts only after thread dumping is turned off, which resets the index, and then on again. run
 * drives process and stackdump, which update the series fields.
 */
package valvadex.diagnosis;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.zip.GZIPOutputStream;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfDiagnosis;
import valvadex.util.DateUtil;
import valvadex.util.FileUtil;
import valvadex.util.ThreadUtil;

public class DiagnosisAgent extends Thread{

	private static DiagnosisAgent instance;

	/**
	 * The first call creates and starts the thread, and later calls return the same instance.
	 */
	public static DiagnosisAgent getInstance() {
		if (instance == null) {
			instance = new DiagnosisAgent();
			instance.setDaemon(true);
			instance.setName("ValvaDex-DiagnosisAgent");
			instance.setPriority(Thread.MIN_PRIORITY);
			instance.start();
		}
		return instance;
	}

	@Override
	public void run() {
		while (true) {
			// The sleep comes first, so the first dump happens one interval after start. The
			// settings are read again on each wake.
			ThreadUtil.sleep(ConfDiagnosis.diagnosis_interval);
			if (ConfDiagnosis.diagnosis_enabled) {
				process();
			}
		}
	}

	int diagnosis_thread_order = 0;
	private void process() {
		if (ConfDiagnosis.diagnosis_thread_dump_enabled) {
			stackdump();
		}else{
			// Setting the index back to 0 makes the next enabled round start a new series and a
			// new file.
			thread_dump_idx=0;
		}
	}

	boolean thread_dump_stop_log = true;
	long thread_dump_idx = 0;
	String fileId;

	private void  stackdump() {
		// An index of 0 marks a new series, which gets a fresh minute-based file id and turns the
		// one-time stop log back on.
		if (thread_dump_idx == 0) {
			fileId = DateUtil.format(System.currentTimeMillis(), "yyyyMMdd-HHmm");
			Logger.yellow("diagnosis", "start thread dump file-id="+fileId);
			thread_dump_stop_log = true;
		}

		// With a count of 3, dumps 1, 2 and 3 are written. On the fourth round the index is 3, so
		// the stop message is logged once and later rounds just return.
		if (thread_dump_idx >= ConfDiagnosis.diagnosis_thread_dump_count) {
			if (thread_dump_stop_log) {
				thread_dump_stop_log = false;
				Logger.yellow("diagnosis", "stop thread dump file-id="+fileId+" idx="+thread_dump_idx);
			}
			return;
		}
		GZIPOutputStream gz = null;
		try {
			File dir = new File(ConfDiagnosis.diagnosis_dir);
			if (dir.exists() == false)
				dir.mkdirs();

			// The index goes up before writing, so dump ids start at 1 and a failed write still
			// counts toward the limit.
			thread_dump_idx++;

			File file = new File(dir, "thread-dump-" + fileId + ".gz");
			// The file is opened in append mode, so each dump becomes another gzip member in the
			// same file. GZIPInputStream reads such members one after another.
			gz = new GZIPOutputStream(new BufferedOutputStream(new FileOutputStream(file, true)));

		 	dumpThread(gz, thread_dump_idx);

			gz.flush();

		} catch (Throwable t) {
			Logger.red(t.toString());
		} finally {
			// Closing the stream writes the gzip trailer, and each member needs one.
			FileUtil.close(gz);
		}
	}

	static void dumpThread(OutputStream out, long id) throws IOException {
		ThreadMXBean tmb = ManagementFactory.getThreadMXBean();
		int thcount = tmb.getThreadCount();
		int daemon = tmb.getDaemonThreadCount();
		long started = tmb.getTotalStartedThreadCount();

		out.write(toBytes(""));
		out.write(toBytes("ValvaDex thread dump " + System.getProperty("java.vm.name")));
		out.write(toBytes("\n"));
		out.write(toBytes("[" + id + "] "));
		out.write(toBytes(DateUtil.format(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss")));
		out.write(toBytes(" Thread started=" + started + " count=" + thcount + " daemon=" + daemon));
		out.write(toBytes("\n"));

		long[] threadIds = tmb.getAllThreadIds();
		for (int i = 0; i < threadIds.length; i++) {
			// Allows up to 500 frames per thread. info is null for a thread that ended after the
			// ids were fetched, and such threads are skipped.
			ThreadInfo info = tmb.getThreadInfo(threadIds[i], 500);
			if (info != null) {
				out.write(toBytes("\n"));
				StackTraceElement[] stack = info.getStackTrace();
				// A thread with no frames gets one line with its header and its state in lower
				// case.
				if (stack == null || stack.length <= 0) {
					out.write(toBytes(ThreadUtil.getThreadHead(info) + " "
							+ info.getThreadState().toString().toLowerCase()));
					out.write(toBytes("\n"));
				}else{
					out.write(toBytes(ThreadUtil.getThreadHead(info)));
					out.write(toBytes("\n"));
					out.write(toBytes("   java.lang.Thread.State: " + info.getThreadState()));
					out.write(toBytes("\n"));
					out.write(toBytes(ThreadUtil.getDumpStack(stack)));
					out.write(toBytes("\n"));
				}
			}
		}
	}

	static byte[] toBytes(String s){
		// Uses the platform default charset.
		return s.getBytes();
	}
}
