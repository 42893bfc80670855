package valvadex.agent.asm.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The methods of one class pattern that a hook rewrites. Settings list them as
 * com.example.Service.run, com.example.*.handle or com.example.Service.run(Ljava/lang/String;)V,
 * comma-separated; a #N suffix names the argument N the hook takes, and * as the method takes
 * every method.
 */
public class HookingSet {
	public final String classPattern;
	private final Map<String, Integer> methods = new HashMap<String, Integer>();

	public HookingSet(String classPattern) {
		this.classPattern = classPattern;
	}

	public void add(String method, int arg) {
		methods.put(method, arg);
	}

	public boolean isA(String name, String desc) {
		return getArg(name, desc) != null;
	}

	/**
	 * The argument index given for the method, -1 when none was, null when the method is not in
	 * the set.
	 */
	public Integer getArg(String name, String desc) {
		// Lookup order is name plus descriptor, then bare name, then "*". A specific entry's #N
		// therefore wins over a "*" entry.
		Integer arg = methods.get(name + desc);
		if (arg == null) {
			arg = methods.get(name);
		}
		return arg != null ? arg : methods.get("*");
	}

	public boolean isClass(String className) {
		// "$" is escaped so inner class names match literally, and "*" becomes ".*". matches needs
		// the whole name to fit.
		return className.matches(classPattern.replace("$", "\\$").replace("*", ".*"));
	}

	/**
	 * The methods of every set whose class pattern matches the class, or null.
	 */
	public static HookingSet find(List<HookingSet> sets, String className) {
		HookingSet found = null;
		for (HookingSet h : sets) {
			if (h.isClass(className)) {
				if (found == null) {
					found = new HookingSet(className);
				}
				// When two matching sets list the same method, the later one's argument index
				// replaces the earlier one.
				found.methods.putAll(h.methods);
			}
		}
		return found;
	}

	public static List<HookingSet> getHookingMethodSet(String patterns) {
		Map<String, HookingSet> sets = new HashMap<String, HookingSet>();
		// An empty pattern string yields one empty entry. It has no dot, so it is skipped.
		for (String p : patterns.split(",")) {
			p = p.trim();
			int arg = -1;
			int hash = p.indexOf('#');
			// A "#" at position 0 is not read as a suffix. A non-numeric index makes parseInt
			// throw NumberFormatException.
			if (hash > 0) {
				arg = Integer.parseInt(p.substring(hash + 1).trim());
				p = p.substring(0, hash);
			}
			int paren = p.indexOf('(');
			// The split uses the last dot before any "(": "a.B.run(Ljava/lang/String;)V" gives
			// class a/B and method run(Ljava/lang/String;)V.
			int dot = p.lastIndexOf('.', paren < 0 ? p.length() : paren);
			if (dot <= 0) {
				continue;
			}
			String className = p.substring(0, dot).replace('.', '/');
			// Patterns naming the same class end up in one set.
			sets.computeIfAbsent(className, HookingSet::new).add(p.substring(dot + 1), arg);
		}
		return new ArrayList<HookingSet>(sets.values());
	}

	/**
	 * hook_component lists class.method=Component entries; without a component the method's own
	 * name stands for it.
	 */
	public static HookComponentMap getHookComponent(String hook_component) {
		HookComponentMap map = new HookComponentMap();
		for (String p : hook_component.split(",")) {
			int eq = p.indexOf('=');
			String method = (eq < 0 ? p : p.substring(0, eq)).trim();
			int paren = method.indexOf('(');
			int dot = method.lastIndexOf('.', paren < 0 ? method.length() : paren);
			if (dot > 0) {
				// "a.B.find=Db" gives class a/B, method find and component Db. "a.B.find" alone
				// gives component "a.B.find".
				map.putMethod(method.substring(0, dot).replace('.', '/'), method.substring(dot + 1),
						eq < 0 ? method : p.substring(eq + 1).trim());
			}
		}
		return map;
	}
}
