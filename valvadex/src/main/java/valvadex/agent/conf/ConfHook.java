/*
 * Mirrors the hook settings of the configuration in static fields that the rewriting code reads.
 * apply overwrites every field from its key, so a key removed from the configuration sets its
 * field back to the default. List keys are split on commas and turned into slash form, the async
 * pattern keys set their _has flags, and last a hash over the public fields is taken. Until apply
 * first runs, the fields hold their initial values and the signature is 0.
 */
package valvadex.agent.conf;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import valvadex.agent.Configure;
import valvadex.util.StringLinkedSet;

/**
 * Switches and patterns of the class-rewriting hooks.
 */
public class ConfHook {
	/**
	 * Switches for the asm hook groups, each on unless configured off.
	 */
	public static boolean _enable_asm_http = true;
	public static boolean _enable_asm_nonhttp = true;
	public static boolean _enable_asm_jdbc = true;
	public static boolean _enable_asm_httpc = true;
	public static boolean _enable_asm_method = true;
	public static boolean _enable_asm_etc = true;
	public static boolean _enable_asm_dyna = true;
	public static boolean _enable_asm_async = true;

	/**
	 * The pattern settings below are held as raw text, empty by default; this class does not parse
	 * them.
	 */
	public static boolean hook_methods_enabled = true;
	public static String hook_service_patterns = "";
	public static String hook_service_reactor_patterns = "";
	public static String hook_trace_name_patterns = "";
	public static String hook_httpc_name_patterns = "";
	public static String hook_gtid_args_patterns = "";
	public static String hook_gtid_return_patterns = "";
	public static String hook_trace_helper_patterns = "";
	public static String hook_trace_helper_start_patterns = "";
	public static String hook_trace_helper_end_patterns = "";
	public static String hook_trace_helper_start_class = "";
	public static String hook_trace_helper_end_class = "";
	public static String dyna_service_patterns = "";
	public static String dyna_method_patterns = "";
	public static boolean hook_methods_auto_tx_enabled = false;
	public static boolean hook_methods_auto_tx_backstack_enabled = false;
	public static String hook_component = "";
	public static boolean hook_thread_start_enabled = false;
	public static boolean hook_reactor_methods_enabled = false;
	public static boolean hook_drivermanager_enabled = false;
	// pool getConnection methods, each =the ConPool key its pool reader looks under
	private static final String POOLS = "com.zaxxer.hikari.HikariDataSource.getConnection=HikariConnPool,"
			+ "org.apache.commons.dbcp2.BasicDataSource.getConnection=BasicDataSourcePool,"
			+ "org.apache.tomcat.jdbc.pool.DataSourceProxy.getConnection=TomcatConnnPool,"
			+ "com.mchange.v2.c3p0.impl.AbstractPoolBackedDataSource.getConnection=C3P0DataSourcePool,"
			+ "com.alibaba.druid.pool.DruidDataSource.getConnection=DruidConnPool";
	/**
	 * Starts as the built-in pool list; a configured value replaces the whole list rather than
	 * adding to it.
	 */
	public static String hook_connection_pool_patterns = POOLS;
	public static boolean hooklog_enabled = false;
	public static boolean hooklog_logger_util_enabled = false;
	public static String hooklog_custom_patterns = "";
	/**
	 * hook_dump_dir is read by getDumpBase below, and empty means the default folder.
	 */
	public static boolean hook_dump_enabled = false;
	public static String hook_dump_dir = "";
	public static boolean debug_hook_error_enabled = false;
	/**
	 * Class names in slash form, so com.foo.Bar is kept as com/foo/Bar, the form of internal names
	 * a transformer receives.
	 */
	public static StringLinkedSet hook_ignore_classes = new StringLinkedSet();
	/**
	 * Package prefixes in slash form, private and read only through isBciIgnorePackages.
	 */
	private static String[] bci_ignore_packages = new String[0];

	/**
	 * Each async kind has a pattern, a point and a flag; the flag is true when the pattern text is
	 * not empty.
	 */
	public static String hook_async_supplier_patterns = "";
	public static String hook_async_supplier_point = "";
	public static boolean _has_async_supplier = false;
	public static String hook_async_runnable_patterns = "";
	public static String hook_async_runnable_point = "";
	public static boolean _has_async_runnable = false;
	public static String hook_async_consumer_patterns = "";
	public static String hook_async_consumer_point = "";
	public static boolean _has_async_consumer = false;
	public static String hook_async_future_patterns = "";
	public static String hook_async_future_point = "";
	public static boolean _has_async_future = false;
	public static String hook_async_function_patterns = "";
	public static String hook_async_function_point = "";
	public static boolean _has_async_function = false;

	public static String hook_method_patterns = "";
	public static String hook_method_log_patterns = "";
	public static String hook_method_stat_patterns = "";
	public static String hook_method_error_patterns = "";
	public static String hook_method_debug_patterns = "";
	public static String hook_args_patterns = "";
	public static String hook_return_patterns = "";
	public static String hook_this_patterns = "";
	public static String hook_return_wclientid_patterns = "";
	public static String hook_return_login_patterns = "";
	public static boolean hook_spring_exception_handler_enabled = true;
	public static String hook_exception_classes = "";
	public static boolean hook_file_open_enabled = false;
	public static String hook_custom_leak_open_patterns = "";
	public static String hook_custom_leak_close_patterns = "";
	public static String hook_collection_classes = "";
	public static int hook_collection_max_size = 10000;
	public static boolean hook_completable_future_enabled = false;
	public static boolean hook_spring_async_enabled = true;

	/**
	 * Zero until apply first runs.
	 */
	private static int hook_signature;

	public static void apply(Configure conf) {
		_enable_asm_http = conf.getBoolean("_enable_asm_http", true);
		_enable_asm_nonhttp = conf.getBoolean("_enable_asm_nonhttp", true);
		_enable_asm_jdbc = conf.getBoolean("_enable_asm_jdbc", true);
		_enable_asm_httpc = conf.getBoolean("_enable_asm_httpc", true);
		_enable_asm_method = conf.getBoolean("_enable_asm_method", true);
		_enable_asm_etc = conf.getBoolean("_enable_asm_etc", true);
		_enable_asm_dyna = conf.getBoolean("_enable_asm_dyna", true);
		_enable_asm_async = conf.getBoolean("_enable_asm_async", true);

		hook_methods_enabled = conf.getBoolean("hook_methods_enabled", true);
		hook_service_patterns = conf.getValue("hook_service_patterns", "");
		hook_service_reactor_patterns = conf.getValue("hook_service_reactor_patterns", "");
		hook_trace_name_patterns = conf.getValue("hook_trace_name_patterns", "");
		hook_httpc_name_patterns = conf.getValue("hook_httpc_name_patterns", "");
		hook_gtid_args_patterns = conf.getValue("hook_gtid_args_patterns", "");
		hook_gtid_return_patterns = conf.getValue("hook_gtid_return_patterns", "");
		hook_trace_helper_patterns = conf.getValue("hook_trace_helper_patterns", "");
		hook_trace_helper_start_patterns = conf.getValue("hook_trace_helper_start_patterns", "");
		hook_trace_helper_end_patterns = conf.getValue("hook_trace_helper_end_patterns", "");
		hook_trace_helper_start_class = conf.getValue("hook_trace_helper_start_class", "");
		hook_trace_helper_end_class = conf.getValue("hook_trace_helper_end_class", "");
		dyna_service_patterns = conf.getValue("dyna_service_patterns", "");
		dyna_method_patterns = conf.getValue("dyna_method_patterns", "");
		hook_methods_auto_tx_enabled = conf.getBoolean("hook_methods_auto_tx_enabled", false);
		hook_methods_auto_tx_backstack_enabled = conf.getBoolean("hook_methods_auto_tx_backstack_enabled", false);
		hook_component = conf.getValue("hook_component", "");
		hook_thread_start_enabled = conf.getBoolean("hook_thread_start_enabled", false);
		hook_reactor_methods_enabled = conf.getBoolean("hook_reactor_methods_enabled", false);
		hook_drivermanager_enabled = conf.getBoolean("hook_drivermanager_enabled", false);
		// The default is the same as the field's starting value, so the built-in list applies both
		// before apply and when the key is absent.
		hook_connection_pool_patterns = conf.getValue("hook_connection_pool_patterns", POOLS);
		hooklog_enabled = conf.getBoolean("hooklog_enabled", false);
		hooklog_logger_util_enabled = conf.getBoolean("hooklog_logger_util_enabled", false);
		hooklog_custom_patterns = conf.getValue("hooklog_custom_patterns", "");
		hook_dump_enabled = conf.getBoolean("hook_dump_enabled", false);
		hook_dump_dir = conf.getValue("hook_dump_dir", "");
		debug_hook_error_enabled = conf.getBoolean("debug_hook_error_enabled", false);
		// A new set is built and assigned once, so a reload drops names that were removed instead
		// of adding to the old set.
		StringLinkedSet ignore = new StringLinkedSet();
		for (String s : split(conf.getValue("hook_ignore_classes", ""))) {
			ignore.put(s.replace('.', '/'));
		}
		hook_ignore_classes = ignore;
		String[] pkgs = split(conf.getValue("bci_ignore_packages", ""));
		for (int i = 0; i < pkgs.length; i++) {
			// Converted in place, so com.foo becomes com/foo.
			pkgs[i] = pkgs[i].replace('.', '/');
		}
		bci_ignore_packages = pkgs;

		hook_async_supplier_patterns = conf.getValue("hook_async_supplier_patterns", "");
		hook_async_supplier_point = conf.getValue("hook_async_supplier_point", "");
		// Any pattern text longer than zero turns its flag on; the point key has no effect on the
		// flag.
		_has_async_supplier = hook_async_supplier_patterns.length() > 0;
		hook_async_runnable_patterns = conf.getValue("hook_async_runnable_patterns", "");
		hook_async_runnable_point = conf.getValue("hook_async_runnable_point", "");
		_has_async_runnable = hook_async_runnable_patterns.length() > 0;
		hook_async_consumer_patterns = conf.getValue("hook_async_consumer_patterns", "");
		hook_async_consumer_point = conf.getValue("hook_async_consumer_point", "");
		_has_async_consumer = hook_async_consumer_patterns.length() > 0;
		hook_async_future_patterns = conf.getValue("hook_async_future_patterns", "");
		hook_async_future_point = conf.getValue("hook_async_future_point", "");
		_has_async_future = hook_async_future_patterns.length() > 0;
		hook_async_function_patterns = conf.getValue("hook_async_function_patterns", "");
		hook_async_function_point = conf.getValue("hook_async_function_point", "");
		_has_async_function = hook_async_function_patterns.length() > 0;

		hook_method_patterns = conf.getValue("hook_method_patterns", "");
		hook_method_log_patterns = conf.getValue("hook_method_log_patterns", "");
		hook_method_stat_patterns = conf.getValue("hook_method_stat_patterns", "");
		hook_method_error_patterns = conf.getValue("hook_method_error_patterns", "");
		hook_method_debug_patterns = conf.getValue("hook_method_debug_patterns", "");
		hook_args_patterns = conf.getValue("hook_args_patterns", "");
		hook_return_patterns = conf.getValue("hook_return_patterns", "");
		hook_this_patterns = conf.getValue("hook_this_patterns", "");
		hook_return_wclientid_patterns = conf.getValue("hook_return_wclientid_patterns", "");
		hook_return_login_patterns = conf.getValue("hook_return_login_patterns", "");
		hook_spring_exception_handler_enabled = conf.getBoolean("hook_spring_exception_handler_enabled", true);
		hook_exception_classes = conf.getValue("hook_exception_classes", "");
		hook_file_open_enabled = conf.getBoolean("hook_file_open_enabled", false);
		hook_custom_leak_open_patterns = conf.getValue("hook_custom_leak_open_patterns", "");
		hook_custom_leak_close_patterns = conf.getValue("hook_custom_leak_close_patterns", "");
		hook_collection_classes = conf.getValue("hook_collection_classes", "");
		hook_collection_max_size = conf.getInt("hook_collection_max_size", 10000);
		hook_completable_future_enabled = conf.getBoolean("hook_completable_future_enabled", false);
		hook_spring_async_enabled = conf.getBoolean("hook_spring_async_enabled", true);

		// Computed last, after every field has its new value, so the hash matches them.
		hook_signature = signature();
	}

	private static String[] split(String s) {
		// Blank text gives no entries; otherwise the text is trimmed and split on commas with any
		// spaces around them, so " a.B , c.D " gives a.B and c.D, and String.split drops trailing
		// empties, so a,b, gives a and b.
		return s.trim().length() == 0 ? new String[0] : s.trim().split("\\s*,\\s*");
	}

	/**
	 * A hash of every public setting of this class, so a change to any hook key, including those
	 * added later, changes it.
	 */
	private static int signature() {
		StringBuilder sb = new StringBuilder();
		// getFields lists public fields only, so POOLS, bci_ignore_packages and hook_signature are
		// outside the hash; each field adds text such as hook_methods_enabled=true;.
		for (Field f : ConfHook.class.getFields()) {
			if (Modifier.isStatic(f.getModifiers())) {
				try {
					sb.append(f.getName()).append('=').append(f.get(null)).append(';');
				} catch (IllegalAccessException e) {
				}
			}
		}
		// Callers compare two values to tell whether the public settings changed between applies.
		return sb.toString().hashCode();
	}

	public static int getHookSignature() {
		return hook_signature;
	}

	public static boolean isBciIgnorePackages(String className) {
		for (String p : bci_ignore_packages) {
			// A plain prefix test on a slash-form name, so com/foo covers com/foo/Bar and also
			// com/foobar/Baz; with no entries the result is false.
			if (className.startsWith(p)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The folder for dumps of rewritten classes: hook_dump_dir, or dump under valvadex.home.
	 */
	public static File getDumpBase() {
		// When valvadex.home is unset, the base is ./dump, relative to the working directory.
		File dir = new File(hook_dump_dir.length() > 0 ? hook_dump_dir : System.getProperty("valvadex.home", ".") + "/dump");
		// mkdirs runs on every call and does nothing when the folder already exists.
		dir.mkdirs();
		return dir;
	}
}
