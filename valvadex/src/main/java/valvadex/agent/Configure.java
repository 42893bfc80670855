/*
 * Turns valvadex.conf and system properties into public fields the rest of the agent reads. reload
 * decides by path, time stamp and size whether the file changed, swaps in freshly parsed
 * properties, and apply then reassigns every field through getValue, which prefers a system
 * property, before handing the instance to each Conf* class and running the observers. getInstance
 * builds the single instance, loads it once and starts the polling thread; saveText writes the
 * file and reloads at once.
 */
package valvadex.agent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.Properties;

import valvadex.agent.conf.ConfActiveStack;
import valvadex.agent.conf.ConfAgentTags;
import valvadex.agent.conf.ConfApdex;
import valvadex.agent.conf.ConfDebug;
import valvadex.agent.conf.ConfDiagnosis;
import valvadex.agent.conf.ConfHook;
import valvadex.agent.conf.ConfLog;
import valvadex.agent.conf.ConfLogSink;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.conf.ConfOpenMx;
import valvadex.agent.conf.ConfPerfX;
import valvadex.agent.conf.ConfPool;
import valvadex.agent.conf.ConfStat;
import valvadex.agent.conf.ConfSysMon;
import valvadex.agent.conf.ConfThrottle;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.conf.ConfVersion;
import valvadex.agent.conf.ConfWeaving;
import valvadex.lang.conf.ConfObserver;
import valvadex.util.CastUtil;
import valvadex.util.FileUtil;
import valvadex.util.HashUtil;
import valvadex.util.IntSet;
import valvadex.util.StringUtil;
import valvadex.util.ThreadUtil;

/**
 * The agent's settings: valvadex.conf under valvadex.home (or the file named by valvadex.config),
 * with system properties overriding the file. The ValvaDex-Configure thread re-reads the file when
 * its time stamp or size changes, then every Conf* class is applied and the observers run.
 */
public class Configure extends Thread {

	public static long PCODE;
	public static int OID;
	public static boolean TCP_SESSION_ALLOWED = true;
	public static boolean NO_DROP_PACK = false;

	private static Configure instance;

	/**
	 * Synchronized on the class, so concurrent first callers share one instance.
	 */
	public static final synchronized Configure getInstance() {
		if (instance == null) {
			// Assigned before the first load, so a class that asks for the settings while they are
			// applied gets this instance instead of building another.
			instance = new Configure();
			// Loaded before the thread starts, so the caller gets filled fields without waiting
			// for a poll.
			instance.reload();
			instance.setDaemon(true);
			instance.setName("ValvaDex-Configure");
			instance.start();
		}
		return instance;
	}

	/**
	 * apply reassigns every one of these instance fields on each reload, so the initial values
	 * last only until the first load, and a key removed from the file falls back to apply's
	 * default, not to its last value.
	 */
	public boolean enabled = true;
	public String accessKey = "";
	public long accessKeyHash;
	public int cypher_level = 0;
	public boolean VALVADEX_MICRO_ENABLED = false;
	public boolean shutdown = false;

	public String valvadex_server_host = "127.0.0.1";
	public int valvadex_server_port = 6600;
	public int tcp_so_timeout = 60000;
	public int tcp_connection_timeout = 5000;
	public int net_send_queue1_size = 512;
	public int net_send_queue2_size = 1024;

	public String OKIND_NAME;
	public int OKIND;
	public String ONODE_NAME;
	public int ONODE;
	public boolean auto_oname_enabled = false;
	public int auto_oname_reset = 0;
	public String auto_oname_prefix = "agent";
	public int auto_oname_so_timeout = 10000;
	public int valvadex_name_reset = 0;

	public int text_reset = 0;
	public int text_queue_size = 1000;
	public boolean text_zip_enabled = true;

	public int realtime_interval = 5000;
	public boolean counter_enabled = true;
	public boolean counter_procfd_enabled = true;
	public boolean custom_task_enabled = true;
	public boolean tps_avg30_enabled = false;
	public boolean hitview_enabled = false;
	public boolean hitmap_status_mode_enabled = false;
	public IntSet hitmap_status_mode_error_set = new IntSet();
	/**
	 * Recomputed by apply from the set's size each time the set is replaced.
	 */
	public boolean _has_hitmap_status_mode_error_set = false;
	public IntSet hitmap_status_mode_ignore_set = new IntSet();
	public boolean _has_hitmap_status_mode_ignore_set = false;
	public boolean tagcount_subset_v1_enabled = false;
	public boolean tagcount_subset_v2_enabled = false;
	public boolean metering_tagcount_enabled = false;
	public boolean debug_metering_tagcount_enabled = false;
	public boolean app_context_enabled = false;
	public boolean vertx_context_enabled = false;

	public boolean heap_event_enabled = false;
	public int heap_event_percent = 90;
	public long heap_event_duration = 60000;
	public boolean detect_deadlock_enabled = false;

	public boolean jmx_threadpool_enabled = true;
	public boolean jmx_threadpool_detail_enabled = false;
	public String jmx_threadpool_objectname = "*:type=ThreadPool,*";
	public String jmx_threadpool_atter_activecount = "currentThreadsBusy";
	public String jmx_threadpool_atter_queuesize = "currentThreadCount";

	public long tx_active_timeout = 0;
	public boolean actx_meter_enabled = true;
	public boolean actx_origin_url_enabled = false;
	public boolean active_http_query_enabled = false;
	public int http_query_max_length = 200;
	public int long_active_alert_limit = 0;
	public boolean too_many_actx_alert_enabled = false;
	public boolean thread_dump_enabled = false;
	public int thread_dump_cpu = 0;
	public int thread_dump_actx = 0;
	public boolean auto_thread_kill_enabled = false;
	public boolean auto_thread_kill_warning_enabled = false;
	public long auto_thread_kill_elapsed = 0;
	public IntSet auto_thread_kill_domain = new IntSet();

	public boolean tx_caller_meter_enabled = false;
	public boolean tx_caller_meter_pkind_enabled = false;
	public boolean trace_cpu_endpoint_enabled = false;
	public boolean trace_cpu_step_enabled = false;
	public boolean trace_malloc_endpoint_enabled = false;
	public boolean trace_malloc_step_enabled = false;
	public boolean trace_dbc_hash_method_enabled = false;
	public boolean timecheck_print_enabled = false;

	public boolean httpc_enabled = true;
	public boolean httpc_hostport_enabled = true;
	public boolean httpc_status_error_enable = true;

	public boolean exception_alert_service_enabled = true;
	public boolean exception_alert_jdbc_enabled = true;
	public boolean exception_alert_httpc_enabled = true;
	public long exception_alert_ignore_reset_time = 300000;
	public int exception_alert_buffer_size = 100;

	private File confFile;
	/**
	 * With last_length and confFile, the state reload compares to skip an unchanged file; -1 never
	 * equals a real value, and initialized also forces the first pass.
	 */
	private long last_modified = -1;
	private long last_length = -1;
	private Properties property = new Properties();
	/**
	 * False until the first reload finishes; waitForInit blocks on it.
	 */
	private boolean initialized = false;

	public void run() {
		// The first load happened in getInstance, so each pass sleeps first; setting shutdown=true
		// ends this loop and the polling stops.
		while (shutdown == false) {
			ThreadUtil.sleep(3000);
			reload();
		}
	}

	public File getConfFile() {
		String path = System.getProperty("valvadex.config");
		// An empty valvadex.config counts as unset. Example: with valvadex.home=/opt/v the file is
		// /opt/v/valvadex.conf; with neither property, ./valvadex.conf in the working directory.
		// Read on every reload, so changing the property switches files on the next pass.
		if (StringUtil.isEmpty(path)) {
			path = System.getProperty("valvadex.home", ".") + File.separator + "valvadex.conf";
		}
		return new File(path);
	}

	/**
	 * Reads the file again when it changed since the last pass; a missing file leaves only the
	 * system properties and the defaults.
	 */
	public synchronized boolean reload() {
		File file = getConfFile();
		// For a missing file both calls give 0, so once a pass has recorded that, later passes
		// skip until the file appears.
		long modified = file.lastModified();
		long length = file.length();
		if (initialized && file.equals(confFile) && modified == last_modified && length == last_length) {
			return false;
		}
		// Recorded before reading, so a file that fails to parse is not read again until its time
		// stamp or size changes.
		confFile = file;
		last_modified = modified;
		last_length = length;
		Properties p = new Properties();
		if (file.canRead()) {
			InputStream in = null;
			try {
				in = new FileInputStream(file);
				// the same charset loadText and saveText use
				p.load(new InputStreamReader(in));
			} catch (Throwable t) {
				Logger.println("Configure", 10, "load " + file + " " + t);
			} finally {
				FileUtil.close(in);
			}
		}
		// The whole set is replaced, so keys deleted from the file no longer apply.
		property = p;
		// Runs while this monitor is held, so a second reload or a waitForInit on another thread
		// waits until the Conf* classes and observers finish.
		apply();
		initialized = true;
		// Wakes any thread in waitForInit.
		notifyAll();
		return true;
	}

	public synchronized void waitForInit() {
		while (initialized == false) {
			try {
				// Rechecks at least once a second; an interrupt returns at once, possibly before
				// the settings are loaded.
				wait(1000);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private void apply() {
		enabled = getBoolean("enabled", true);
		accessKey = getValue("accessKey", "");
		accessKeyHash = HashUtil.hash(accessKey);
		cypher_level = getInt("cypher_level", 0);
		VALVADEX_MICRO_ENABLED = getBoolean("valvadex_micro_enabled", false);
		shutdown = getBoolean("shutdown", false);

		valvadex_server_host = getValue("valvadex_server_host", "127.0.0.1");
		valvadex_server_port = getInt("valvadex_server_port", 6600);
		tcp_so_timeout = getInt("tcp_so_timeout", 60000);
		tcp_connection_timeout = getInt("tcp_connection_timeout", 5000);
		net_send_queue1_size = getInt("net_send_queue1_size", 512);
		net_send_queue2_size = getInt("net_send_queue2_size", 1024);

		OKIND_NAME = getValue("okind", null);
		// 0 when okind is absent or empty, otherwise the hash of its name; ONODE follows the same
		// rule.
		OKIND = StringUtil.isEmpty(OKIND_NAME) ? 0 : HashUtil.hash(OKIND_NAME);
		ONODE_NAME = getValue("onode", null);
		ONODE = StringUtil.isEmpty(ONODE_NAME) ? 0 : HashUtil.hash(ONODE_NAME);
		auto_oname_enabled = getBoolean("auto_oname_enabled", false);
		auto_oname_reset = getInt("auto_oname_reset", 0);
		auto_oname_prefix = getValue("auto_oname_prefix", "agent");
		auto_oname_so_timeout = getInt("auto_oname_so_timeout", 10000);
		valvadex_name_reset = getInt("valvadex_name_reset", 0);

		text_reset = getInt("text_reset", 0);
		text_queue_size = getInt("text_queue_size", 1000);
		text_zip_enabled = getBoolean("text_zip_enabled", true);

		realtime_interval = getInt("realtime_interval", 5000);
		counter_enabled = getBoolean("counter_enabled", true);
		counter_procfd_enabled = getBoolean("counter_procfd_enabled", true);
		custom_task_enabled = getBoolean("custom_task_enabled", true);
		tps_avg30_enabled = getBoolean("tps_avg30_enabled", false);
		hitview_enabled = getBoolean("hitview_enabled", false);
		hitmap_status_mode_enabled = getBoolean("hitmap_status_mode_enabled", false);
		hitmap_status_mode_error_set = getIntSet("hitmap_status_mode_error_set");
		_has_hitmap_status_mode_error_set = hitmap_status_mode_error_set.size() > 0;
		hitmap_status_mode_ignore_set = getIntSet("hitmap_status_mode_ignore_set");
		_has_hitmap_status_mode_ignore_set = hitmap_status_mode_ignore_set.size() > 0;
		tagcount_subset_v1_enabled = getBoolean("tagcount_subset_v1_enabled", false);
		tagcount_subset_v2_enabled = getBoolean("tagcount_subset_v2_enabled", false);
		metering_tagcount_enabled = getBoolean("metering_tagcount_enabled", false);
		debug_metering_tagcount_enabled = getBoolean("debug_metering_tagcount_enabled", false);
		app_context_enabled = getBoolean("app_context_enabled", false);
		vertx_context_enabled = getBoolean("vertx_context_enabled", false);

		heap_event_enabled = getBoolean("heap_event_enabled", false);
		heap_event_percent = getInt("heap_event_percent", 90);
		heap_event_duration = getLong("heap_event_duration", 60000);
		detect_deadlock_enabled = getBoolean("detect_deadlock_enabled", false);

		jmx_threadpool_enabled = getBoolean("jmx_threadpool_enabled", true);
		jmx_threadpool_detail_enabled = getBoolean("jmx_threadpool_detail_enabled", false);
		jmx_threadpool_objectname = getValue("jmx_threadpool_objectname", "*:type=ThreadPool,*");
		jmx_threadpool_atter_activecount = getValue("jmx_threadpool_atter_activecount", "currentThreadsBusy");
		jmx_threadpool_atter_queuesize = getValue("jmx_threadpool_atter_queuesize", "currentThreadCount");

		tx_active_timeout = getLong("tx_active_timeout", 0);
		actx_meter_enabled = getBoolean("actx_meter_enabled", true);
		actx_origin_url_enabled = getBoolean("actx_origin_url_enabled", false);
		active_http_query_enabled = getBoolean("active_http_query_enabled", false);
		http_query_max_length = getInt("http_query_max_length", 200);
		long_active_alert_limit = getInt("long_active_alert_limit", 0);
		too_many_actx_alert_enabled = getBoolean("too_many_actx_alert_enabled", false);
		thread_dump_enabled = getBoolean("thread_dump_enabled", false);
		thread_dump_cpu = getInt("thread_dump_cpu", 0);
		thread_dump_actx = getInt("thread_dump_actx", 0);
		auto_thread_kill_enabled = getBoolean("auto_thread_kill_enabled", false);
		auto_thread_kill_warning_enabled = getBoolean("auto_thread_kill_warning_enabled", false);
		auto_thread_kill_elapsed = getLong("auto_thread_kill_elapsed", 0);
		auto_thread_kill_domain = getIntSet("auto_thread_kill_domain");

		tx_caller_meter_enabled = getBoolean("tx_caller_meter_enabled", false);
		tx_caller_meter_pkind_enabled = getBoolean("tx_caller_meter_pkind_enabled", false);
		trace_cpu_endpoint_enabled = getBoolean("trace_cpu_endpoint_enabled", false);
		trace_cpu_step_enabled = getBoolean("trace_cpu_step_enabled", false);
		trace_malloc_endpoint_enabled = getBoolean("trace_malloc_endpoint_enabled", false);
		trace_malloc_step_enabled = getBoolean("trace_malloc_step_enabled", false);
		trace_dbc_hash_method_enabled = getBoolean("trace_dbc_hash_method_enabled", false);
		timecheck_print_enabled = getBoolean("timecheck_print_enabled", false);

		httpc_enabled = getBoolean("httpc_enabled", true);
		httpc_hostport_enabled = getBoolean("httpc_hostport_enabled", true);
		httpc_status_error_enable = getBoolean("httpc_status_error_enable", true);

		exception_alert_service_enabled = getBoolean("exception_alert_service_enabled", true);
		exception_alert_jdbc_enabled = getBoolean("exception_alert_jdbc_enabled", true);
		exception_alert_httpc_enabled = getBoolean("exception_alert_httpc_enabled", true);
		exception_alert_ignore_reset_time = getLong("exception_alert_ignore_reset_time", 300000);
		exception_alert_buffer_size = getInt("exception_alert_buffer_size", 100);

		// Every field above is set before this, so each Conf* class and then the observers see
		// this pass's values.
		ConfActiveStack.apply(this);
		ConfAgentTags.apply(this);
		ConfApdex.apply(this);
		ConfDebug.apply(this);
		ConfDiagnosis.apply(this);
		ConfHook.apply(this);
		ConfLog.apply(this);
		ConfLogSink.apply(this);
		ConfMTrace.apply(this);
		ConfOpenMx.apply(this);
		ConfPerfX.apply(this);
		ConfPool.apply(this);
		ConfStat.apply(this);
		ConfSysMon.apply(this);
		ConfThrottle.apply(this);
		ConfTrace.apply(this);
		ConfVersion.apply(this);
		ConfWeaving.apply(this);

		ConfObserver.run();
	}

	public String getValvadexServerHost() {
		return valvadex_server_host;
	}

	public String getValue(String key) {
		String v = System.getProperty(key);
		// A system property wins even when it is an empty string: getValue then gives "", so
		// getValue(key, def) returns "" rather than def, while getBoolean and getLong treat it as
		// empty and fall back to def.
		return v != null ? v.trim() : StringUtil.trim(property.getProperty(key));
	}

	public String getValue(String key, String def) {
		String v = getValue(key);
		return v == null ? def : v;
	}

	public boolean getBoolean(String key, boolean def) {
		String v = getValue(key);
		// Boolean.parseBoolean is true only for "true" in any case, so "yes" or "1" give false,
		// not def.
		return StringUtil.isEmpty(v) ? def : Boolean.parseBoolean(v);
	}

	public int getInt(String key, int def) {
		// The long is cast down, so a value outside int range wraps: 4294967297 gives 1.
		return (int) getLong(key, def);
	}

	/**
	 * The value, raised to min when it is below it.
	 */
	public int getInt(String key, int def, int min) {
		// Example: with the key set to 5, getInt(key, 10, 100) gives 100; a value of 250 stays
		// 250.
		return Math.max(getInt(key, def), min);
	}

	public long getLong(String key, long def) {
		String v = getValue(key);
		try {
			// A value that is not a whole number, such as "5s", gives def.
			return StringUtil.isEmpty(v) ? def : Long.parseLong(v);
		} catch (NumberFormatException e) {
			return def;
		}
	}

	private IntSet getIntSet(String key) {
		IntSet set = new IntSet();
		// Comma-separated with blanks skipped: "200, 404,,500" gives 200, 404 and 500; an unset
		// key gives an empty set.
		for (String s : getValue(key, "").split(",")) {
			if (s.trim().length() > 0) {
				set.put(CastUtil.cint(s.trim()));
			}
		}
		return set;
	}

	public String loadText() {
		try {
			// The raw text of the current file in the platform charset, or null when it cannot be
			// read, including when it is missing.
			return new String(Files.readAllBytes(getConfFile().toPath()));
		} catch (Throwable t) {
			return null;
		}
	}

	public boolean saveText(String text) {
		File file = getConfFile();
		FileOutputStream out = null;
		try {
			// Replaces the whole file; on failure nothing is reloaded and false comes back.
			out = new FileOutputStream(file);
			out.write(text.getBytes());
		} catch (Throwable t) {
			Logger.println("Configure", 10, "save " + file + " " + t);
			return false;
		} finally {
			FileUtil.close(out);
		}
		// Applied here instead of waiting up to three seconds for the polling thread.
		reload();
		return true;
	}

	public static boolean isJava5() {
		// True only when the specification version is exactly "1.5".
		return "1.5".equals(System.getProperty("java.specification.version"));
	}
}
