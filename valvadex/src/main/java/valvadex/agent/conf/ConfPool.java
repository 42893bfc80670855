/*
 * Holds the connection-pool monitoring settings as static fields: the pool counter switch and its
 * interval, detail and debug flags, per-pool-type switches, and the JMX query used to find data
 * source beans with the attribute names read from them. apply reloads every field from a Configure
 * with each default equal to its initializer, so fields read before apply already hold those
 * defaults.
 */
package valvadex.agent.conf;

import valvadex.agent.Configure;

public class ConfPool {
	public static boolean counter_pool_enabled = true;
	public static long counter_pool_interval = 5000;
	public static boolean pool_detail_enabled = false;
	public static boolean debug_pool_detail_enabled = false;
	public static boolean metric_hikari_pool_enabled = false;
	public static boolean debug_metric_hikari_pool_enabled = false;
	public static boolean hybris_pool_enabled = false;
	public static boolean tomcat_ds_enabled = false;
	public static boolean weblogic_ds_enabled = false;
	public static boolean jmx_pool_enabled = false;
	public static String jmx_pool_object = "*:type=DataSource,*";
	public static String jmx_pool_attr_active = "numActive";
	public static String jmx_pool_attr_idle = "numIdle";
	public static String jmx_pool_attr_url = "url";
	public static boolean jmx_pool_dsname_enabled = false;

	public static void apply(Configure conf) {
		counter_pool_enabled = conf.getBoolean("counter_pool_enabled", true);
		// Read with getLong, as the field is a long; the default 5000 is the same as the
		// initializer.
		counter_pool_interval = conf.getLong("counter_pool_interval", 5000);
		pool_detail_enabled = conf.getBoolean("pool_detail_enabled", false);
		debug_pool_detail_enabled = conf.getBoolean("debug_pool_detail_enabled", false);
		metric_hikari_pool_enabled = conf.getBoolean("metric_hikari_pool_enabled", false);
		debug_metric_hikari_pool_enabled = conf.getBoolean("debug_metric_hikari_pool_enabled", false);
		hybris_pool_enabled = conf.getBoolean("hybris_pool_enabled", false);
		tomcat_ds_enabled = conf.getBoolean("tomcat_ds_enabled", false);
		weblogic_ds_enabled = conf.getBoolean("weblogic_ds_enabled", false);
		jmx_pool_enabled = conf.getBoolean("jmx_pool_enabled", false);
		// The default is in JMX object-name pattern form: any domain, the key type=DataSource, and
		// any further keys.
		jmx_pool_object = conf.getValue("jmx_pool_object", "*:type=DataSource,*");
		// These attribute names, read from each matched bean for the active count, idle count and
		// URL, can each be renamed through configuration.
		jmx_pool_attr_active = conf.getValue("jmx_pool_attr_active", "numActive");
		jmx_pool_attr_idle = conf.getValue("jmx_pool_attr_idle", "numIdle");
		jmx_pool_attr_url = conf.getValue("jmx_pool_attr_url", "url");
		jmx_pool_dsname_enabled = conf.getBoolean("jmx_pool_dsname_enabled", false);
	}
}
