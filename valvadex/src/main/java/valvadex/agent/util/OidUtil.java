package valvadex.agent.util;

import java.util.HashMap;
import java.util.Map;

import valvadex.util.HashUtil;

/**
 * Builds the agent name from a template such as {type}-{ip2}-{ip3}-{port}: {ip0} to {ip3} are the
 * parts of the address, the other names are the values set here.
 */
public class OidUtil {
	private final Map<String, String> attrs = new HashMap<String, String>();

	public void setIp(String ip) {
		attrs.put("ip", ip);
		// Dots and colons both split, so an address a.b.c.d gives ip0 a through ip3 d, and IPv6
		// groups are numbered the same way.
		String[] parts = ip == null ? new String[0] : ip.split("[.:]");
		for (int i = 0; i < parts.length; i++) {
			attrs.put("ip" + i, parts[i]);
		}
	}

	public void setPort(int port) {
		attrs.put("port", Integer.toString(port));
	}

	public void setPid(int pid) {
		attrs.put("pid", Integer.toString(pid));
	}

	public void setHostName(String hostname) {
		attrs.put("hostname", hostname);
	}

	public void setType(String type) {
		attrs.put("type", type);
	}

	public void setCmd(String cmd) {
		// the main class or jar, without its arguments
		attrs.put("cmd", cmd == null ? null : cmd.trim().split("\\s+")[0]);
	}

	public void setAttr(String key, String value) {
		attrs.put(key, value);
	}

	/**
	 * Names not set stay in the result as they were written.
	 */
	public String mkOname(String template) {
		StringBuilder sb = new StringBuilder();
		int i = 0;
		while (i < template.length()) {
			int open = template.indexOf('{', i);
			int close = open < 0 ? -1 : template.indexOf('}', open);
			// A brace left open at the end is copied through as is, along with everything after
			// it.
			if (close < 0) {
				sb.append(template.substring(i));
				break;
			}
			String value = attrs.get(template.substring(open + 1, close));
			// With type "java" and port 8080, "{type}-{port}-{zz}" gives "java-8080-{zz}".
			sb.append(template, i, open).append(value != null ? value : template.substring(open, close + 1));
			i = close + 1;
		}
		return sb.toString();
	}

	/**
	 * The same name always gives the same oid.
	 */
	public static int mkOid(String oname) {
		return HashUtil.hash(oname);
	}
}
