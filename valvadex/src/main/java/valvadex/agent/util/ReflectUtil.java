package valvadex.agent.util;

import java.lang.reflect.Method;

public class ReflectUtil {
	/**
	 * The long an argument-less method returns, or -1. The method is looked up on the public
	 * interfaces, since JDK implementation classes are not accessible.
	 */
	public static long getLong(Object o, String name) {
		// Only interfaces each class names directly are tried. Any failure, including a result
		// that is not a Number, moves on to the next interface.
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			for (Class<?> i : c.getInterfaces()) {
				try {
					Method m = i.getMethod(name);
					return ((Number) m.invoke(o)).longValue();
				} catch (Throwable t) {
				}
			}
		}
		return -1;
	}
}
