package valvadex.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public class SortUtil {
	/** The elements as sorted strings; size is only a capacity hint. */
	public static String[] sort_string(Enumeration<?> en, int size) {
		List<String> l = new ArrayList<String>(size);
		while (en.hasMoreElements()) {
			// String.valueOf turns a null element into "null", so the sort never meets a null.
			l.add(String.valueOf(en.nextElement()));
		}
		Collections.sort(l);
		return l.toArray(new String[0]);
	}
}
