package valvadex.agent.asm;

import java.util.Collection;
import java.util.HashSet;

/**
 * The class names the hooks ask for by name.
 */
public class ReservedSet extends HashSet<String> {
	/**
	 * A set, so a class named by several hooks is kept once.
	 */
	public void addClass(Collection<String> classNames) {
		addAll(classNames);
	}

	public void addClass(String className) {
		add(className);
	}
}
