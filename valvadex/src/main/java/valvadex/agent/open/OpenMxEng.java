/*
 * Collects application transaction counters and process metrics in static fields, then sends them
 * as labelled metric records from one background daemon thread. Other code adds totals through
 * update and per-status counts through countTxByStatus, and may set process_memory_bytes, which
 * process resets after each send. The run loop re-checks ConfOpenMx.openmx_enabled every five
 * seconds while it is off; otherwise it calls process and sleeps for the configured interval.
 * process stamps every record with the time cut to whole seconds and labels each with oname and
 * hostname.
 */
package valvadex.agent.open;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.agent.conf.ConfOpenMx;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.util.ReflectUtil;
import valvadex.lang.pack.CounterPack1;
import valvadex.lang.pack.open.OpenMx;
import valvadex.lang.pack.open.OpenMxHelp;
import valvadex.lang.pack.open.OpenMxHelpPack;
import valvadex.lang.pack.open.OpenMxPack;
import valvadex.lang.service.TxRecord;
import valvadex.util.DateUtil;
import valvadex.util.IntLongLinkedMap;
import valvadex.util.SysJMX;
import valvadex.util.SystemUtil;
import valvadex.util.ThreadUtil;

public class OpenMxEng extends Thread {

	private static OpenMxEng instance;

	/**
	 * Lazily creates, names and starts the single daemon thread on the first call; being
	 * synchronized, concurrent first calls start only one thread.
	 */
	public synchronized static OpenMxEng getInstance() {
		if (instance == null) {
			instance = new OpenMxEng();
			instance.setDaemon(true);
			instance.setName("ValvaDex-OpenMxEng");
			instance.start();
		}
		return instance;
	}

	/**
	 * Help text and counter or gauge type for each metric name, filled once in the static block
	 * and resent by sendhelp.
	 */
	public final static List<OpenMxHelp> helpitems = new ArrayList<OpenMxHelp>(10);

	/**
	 * Running totals added to by update and read by process, which does not reset them, so they go
	 * out as cumulative counters.
	 */
	public static long app_tx_time_sum;
	public static long app_tx_count_total;
	public static long app_tx_error_total;
	public static long app_tx_active_count;
	public static long process_cputime_total;
	/**
	 * A value above zero is sent as it stands; otherwise process reads memory from the JVM bean.
	 */
	public static long process_memory_bytes;

	/**
	 * Counters for the listed status codes; any other code is counted in
	 * app_tx_status_count_other.
	 */
	private static long app_tx_status_count_200;
	private static long app_tx_status_count_201;
	private static long app_tx_status_count_202;
	private static long app_tx_status_count_204;
	private static long app_tx_status_count_301;
	private static long app_tx_status_count_302;
	private static long app_tx_status_count_304;
	private static long app_tx_status_count_400;
	private static long app_tx_status_count_401;
	private static long app_tx_status_count_403;
	private static long app_tx_status_count_404;
	private static long app_tx_status_count_500;
	private static long app_tx_status_count_502;
	private static long app_tx_status_count_503;
	private static long app_tx_status_count_504;

	/**
	 * Maps each status code that has no dedicated field to its count.
	 */
	public static IntLongLinkedMap app_tx_status_count_other;

	/**
	 * Fetched lazily by process the first time the memory fallback runs, then reused.
	 */
	public OperatingSystemMXBean opBean;
	static SecurityMaster secuMaster;

	static {
		OpenMxHelp h = new OpenMxHelp("app_tx_count_total");
		h.put("help", "Total number of application tx requests.");
		h.put("type", "counter");
		helpitems.add(h);

		h = new OpenMxHelp("app_tx_error_total");
		h.put("help", "Total number of application tx error.");
		h.put("type", "counter");
		helpitems.add(h);

		h = new OpenMxHelp("app_tx_time_sum");
		h.put("help", "Application request latency in millis.");
		h.put("type", "counter");
		helpitems.add(h);

		h = new OpenMxHelp("app_tx_active_count");
		h.put("help", "Number of active concurrent requests.");
		h.put("type", "gauge");
		helpitems.add(h);

		h = new OpenMxHelp("process_cputime_total");
		h.put("help", "Total CPU time used by the process in millis.");
		h.put("type", "counter");
		helpitems.add(h);

		h = new OpenMxHelp("process_memory_bytes");
		h.put("help", "Physical memory usage of the process in bytes(by oshi).");
		h.put("type", "gauge");
		helpitems.add(h);

		h = new OpenMxHelp("app_tx_status_count");
		h.put("help", "Number of Transaction per Status Code");
		h.put("type", "counter");
		helpitems.add(h);

		app_tx_status_count_200 = 0;
		app_tx_status_count_201 = 0;
		app_tx_status_count_202 = 0;
		app_tx_status_count_204 = 0;
		app_tx_status_count_301 = 0;
		app_tx_status_count_302 = 0;
		app_tx_status_count_304 = 0;
		app_tx_status_count_400 = 0;
		app_tx_status_count_401 = 0;
		app_tx_status_count_403 = 0;
		app_tx_status_count_404 = 0;
		app_tx_status_count_500 = 0;
		app_tx_status_count_502 = 0;
		app_tx_status_count_503 = 0;
		app_tx_status_count_504 = 0;

		app_tx_status_count_other = new IntLongLinkedMap();

		secuMaster = SecurityMaster.getInstance();
	}

	/**
	 * Adds one pack's sums to the running totals.
	 */
	public static void update(CounterPack1 cp) {
		app_tx_time_sum += cp.service_time_sum;
		app_tx_count_total += cp.service_count;
		app_tx_error_total += cp.service_error;
	}

	/**
	 * Status 0 is not counted, a listed code bumps its own field, and any other code, e.g. 418,
	 * adds 1 to its entry in the map.
	 */
	public static void countTxByStatus(TxRecord tx) {
		switch (tx.status) {
		case 0:
			// ignore
			break;
		case 200:
			app_tx_status_count_200++;
			break;
		case 201:
			app_tx_status_count_201++;
			break;
		case 202:
			app_tx_status_count_202++;
			break;
		case 204:
			app_tx_status_count_204++;
			break;
		case 301:
			app_tx_status_count_301++;
			break;
		case 302:
			app_tx_status_count_302++;
			break;
		case 304:
			app_tx_status_count_304++;
			break;
		case 400:
			app_tx_status_count_400++;
			break;
		case 401:
			app_tx_status_count_401++;
			break;
		case 403:
			app_tx_status_count_403++;
			break;
		case 404:
			app_tx_status_count_404++;
			break;
		case 500:
			app_tx_status_count_500++;
			break;
		case 502:
			app_tx_status_count_502++;
			break;
		case 503:
			app_tx_status_count_503++;
			break;
		case 504:
			app_tx_status_count_504++;
			break;
		default:
			app_tx_status_count_other.add(tx.status, 1);
			break;
		}
	}

	/**
	 * Any Throwable from process is swallowed, so one failed cycle does not stop later ones.
	 */
	public void run() {
		while (true) {
			if (ConfOpenMx.openmx_enabled == false) {
				ThreadUtil.sleep(5000);
				continue;
			}
			try {
				process();
			} catch (Throwable e) {
			}
			ThreadUtil.sleep(ConfOpenMx.openmx_interval);

		}
	}

	private void process() {

		// Without ONAME no oname label can be set, so the cycle sends nothing, not even the help
		// records.
		if (secuMaster.ONAME == null) {
			return;
		}

		// Runs before the metric records so the help goes out on the same cycle once five minutes
		// have passed.
		this.sendhelp();

		// Example: 12345 ms becomes 12000 ms, so every record in one cycle shares a whole-second
		// time.
		long time = (DateUtil.now()/1000)*1000; // 초단위

		List<OpenMx> items = new ArrayList<OpenMx>();
		add(items, time, "app_tx_time_sum", app_tx_time_sum);
		add(items, time, "app_tx_count_total", app_tx_count_total);
		add(items, time, "app_tx_error_total", app_tx_error_total);
		add(items, time, "app_tx_active_count", app_tx_active_count);
		// Process CPU time in nanoseconds divided by 1000000 gives the millis the help text
		// promises, e.g. 2500000000 ns becomes 2500.
		add(items, time, "process_cputime_total", (SysJMX.getProcessCPUnano() / 1000000));

		// When off, no status records are built at all; when on, codes with a zero count are still
		// skipped by addForStatus.
		if (ConfOpenMx.openmx_tx_status_enabled) {
			addForStatus(items, time, "app_tx_status_count", 200, app_tx_status_count_200);
			addForStatus(items, time, "app_tx_status_count", 201, app_tx_status_count_201);
			addForStatus(items, time, "app_tx_status_count", 202, app_tx_status_count_202);
			addForStatus(items, time, "app_tx_status_count", 204, app_tx_status_count_204);
			addForStatus(items, time, "app_tx_status_count", 301, app_tx_status_count_301);
			addForStatus(items, time, "app_tx_status_count", 302, app_tx_status_count_302);
			addForStatus(items, time, "app_tx_status_count", 304, app_tx_status_count_304);
			addForStatus(items, time, "app_tx_status_count", 400, app_tx_status_count_400);
			addForStatus(items, time, "app_tx_status_count", 401, app_tx_status_count_401);
			addForStatus(items, time, "app_tx_status_count", 403, app_tx_status_count_403);
			addForStatus(items, time, "app_tx_status_count", 404, app_tx_status_count_404);
			addForStatus(items, time, "app_tx_status_count", 500, app_tx_status_count_500);
			addForStatus(items, time, "app_tx_status_count", 502, app_tx_status_count_502);
			addForStatus(items, time, "app_tx_status_count", 503, app_tx_status_count_503);
			addForStatus(items, time, "app_tx_status_count", 504, app_tx_status_count_504);

			// Each extra status code becomes its own record carrying its code as the status label.
			Enumeration<IntLongLinkedMap.IntLongLinkedEntry> en = app_tx_status_count_other.entries();
			while (en.hasMoreElements()) {
				IntLongLinkedMap.IntLongLinkedEntry ent = en.nextElement();
				addForStatus(items, time, "app_tx_status_count", ent.getKey(), ent.getValue());
			}
		}

		if (process_memory_bytes > 0) { // 값을 설정받은 조건
			// its set
			add(items, time, "process_memory_bytes", process_memory_bytes);
		} else {
			// With no outside value, Java 10+ non-IBM JVMs read getProcessMemorySize reflectively
			// from the OS bean; other JVMs send -1.
			if (SystemUtil.IS_JAVA_OVER10() && SystemUtil.IS_JAVA_IBM == false) {
				// java 10 over
				if (SystemUtil.IS_JAVA_OVER10() && SystemUtil.IS_JAVA_IBM == false) {
					// java 10 over
					if (opBean == null) {
						opBean = ManagementFactory.getOperatingSystemMXBean();
					}
					long mem = ReflectUtil.getLong(opBean, "getProcessMemorySize");
					add(items, time, "process_memory_bytes", mem);
				}
			} else {
				add(items, time, "process_memory_bytes", -1);
			}
		}

		// Using -1 rather than 0 still fails the greater-than-zero check, so the next cycle falls
		// back to the bean unless a new value is set.
		process_memory_bytes = -1; // instant 값. 전송했으니까 초기화

		if (ConfOpenMx.debug_openmx_enabled) {
			for (int i = 0; i < items.size(); i++) {
				Logger.yellow(items.get(i).toString());
			}
		}

		// The pack carries the same whole-second time as its records.
		OpenMxPack p = new OpenMxPack();
		p.time = time;
		p.setRecords(items);
		DataPackSender.send(p);
	}

	/**
	 * A zero count yields no record, so only codes seen at least once are reported; the status
	 * label is added after the oname and hostname labels.
	 */
	private void addForStatus(List<OpenMx> items, long time, String name, int status, double value) {
		if (value == 0) {
			return;
		}

		OpenMx mx = new OpenMx(name, time, value);
		this.setCommon(mx);
		mx.addLabel("status", String.valueOf(status));

		items.add(mx);
	}

	private void add(List<OpenMx> items, long time, String name, double value) {
		OpenMx mx = new OpenMx(name, time, value);
		this.setCommon(mx);
		items.add(mx);
	}

	/**
	 * Every record gets the oname and hostname labels.
	 */
	private void setCommon(OpenMx mx) {
		mx.addLabel("oname", secuMaster.ONAME);
		mx.addLabel("hostname", SysJMX.getHostName());
	}

	/**
	 * Millisecond reading from DateUtil.nanoToMillis at the last help send.
	 */
	long last_help;

	private void sendhelp() {
		// help records are sent at most once every five minutes
		long now = DateUtil.nanoToMillis();
		if (now - last_help < 300000L) {
			return;
		}

		// Recorded before sending, so a failed send still waits the full five minutes.
		last_help = now;
		OpenMxHelpPack p = new OpenMxHelpPack();
		p.time = DateUtil.now();
		p.setRecords(helpitems);
		DataPackSender.send(p);
	}

}
