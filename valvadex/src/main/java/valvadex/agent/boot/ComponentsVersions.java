/*
 * search scans the class path once and caches the result; send posts it as a components pack and
 * does nothing before search or when no jar matched.
 */
package valvadex.agent.boot;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.value.MapValue;
import valvadex.util.DateUtil;

// The jars on the class path by name and version, from file names like HikariCP-5.1.0.jar.
public class ComponentsVersions {
	/**
	 * The lazy name stops at the first hyphen before a digit, so foo-bar-1.2.3.jar gives foo-bar
	 * and 1.2.3; a jar without a version is skipped.
	 */
	static final Pattern JAR = Pattern.compile("(.+?)-(\\d[\\w.\\-]*)\\.jar");
	static MapValue found;

	public static void search() {
		if (found != null)
			return;
		MapValue m = new MapValue();
		for (String p : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
			Matcher x = JAR.matcher(new File(p).getName());
			if (x.matches())
				m.put(x.group(1), x.group(2));
		}
		found = m;
	}

	public static void send() {
		if (found == null || found.size() == 0)
			return;
		TagCountPack pk = new TagCountPack();
		pk.category = "components";
		pk.time = DateUtil.now();
		pk.fields = found;
		DataPackSender.send(pk);
	}
}
