/*
 * Holds weaving settings as static fields: a set of reserved names read from the weaving key, and
 * four switches. apply reloads them from a Configure, building the set with getStringWeavingSet,
 * which other code can call for any key and separator.
 */
package valvadex.agent.conf;

import valvadex.agent.Configure;
import valvadex.util.StringLinkedSet;

public class ConfWeaving {
	public static StringLinkedSet weaving_reserved = new StringLinkedSet();
	public static boolean weaving_plugin_enabled = true;
	public static boolean weaving_ignore_compile_version_enabled = false;
	public static boolean weaving_field_v2_enabled = false;
	public static boolean weaving_field_debug_enabled = false;

	public static void apply(Configure conf) {
		// The set comes from the key weaving, not weaving_reserved, and is a new object on each
		// apply.
		weaving_reserved = getStringWeavingSet(conf, "weaving", "", ",");
		weaving_plugin_enabled = conf.getBoolean("weaving_plugin_enabled", true);
		weaving_ignore_compile_version_enabled = conf.getBoolean("weaving_ignore_compile_version_enabled", false);
		weaving_field_v2_enabled = conf.getBoolean("weaving_field_v2_enabled", false);
		weaving_field_debug_enabled = conf.getBoolean("weaving_field_debug_enabled", false);
	}

	/**
	 * The names in key's value, split on sep, trimmed, blanks dropped, in their order.
	 */
	public static StringLinkedSet getStringWeavingSet(Configure conf, String key, String def, String sep) {
		StringLinkedSet set = new StringLinkedSet();
		// sep is handed to String.split, so it is a regular expression; "," works as is, but "."
		// or "|" would need escaping.
		for (String s : conf.getValue(key, def).split(sep)) {
			if (s.trim().length() > 0) {
				set.put(s.trim());
			}
		}
		return set;
	}
}
