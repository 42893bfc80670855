package valvadex.agent.asm.weaving;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The weaving classes by the name they apply to.
 */
public class StringKeyClassNodeListMap extends HashMap<String, List<ClassNodeX>> {
	public void add(String key, ClassNodeX node) {
		List<ClassNodeX> list = get(key);
		if (list == null) {
			list = new ArrayList<ClassNodeX>();
			put(key, list);
		}
		// Several weaving classes can apply to one name. They are kept in the order added.
		list.add(node);
	}
}
