/*
 * Defines each class of the map in the given loader through ClassLoader's protected defineClass,
 * reached by reflection. Keys are internal names in slash form, so a/b/C is passed as a.b.C.
 */
package valvadex.agent.asm.weaving;

import java.lang.reflect.Method;
import java.util.Map;

import valvadex.agent.Logger;

/**
 * Defines a plug-in's own helper classes in the loader of the class it weaves.
 */
public class AddNewClass {
	public static void addToClassLoader(ClassLoader loader, Map<String, byte[]> classes) {
		try {
			Method define = ClassLoader.class.getDeclaredMethod("defineClass", String.class, byte[].class, int.class,
					int.class);
			define.setAccessible(true);
			for (Map.Entry<String, byte[]> e : classes.entrySet()) {
				try {
					define.invoke(loader, e.getKey().replace('/', '.'), e.getValue(), 0, e.getValue().length);
				} catch (Throwable t) {
					// A class that fails to define is logged and the loop goes on; if the lookup
					// itself throws, nothing is defined.
					Logger.println("Weaving", 10, "add class " + e.getKey() + " " + t);
				}
			}
		} catch (Throwable t) {
			Logger.println("Weaving", 10, "add classes " + t);
		}
	}
}
