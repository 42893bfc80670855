package valvadex.agent.counter.meter;

import java.util.Enumeration;
import java.util.Map;

import valvadex.util.LongKeyLinkedMap;

/**
 * Users (wclientId) seen in active transactions, each with the time last seen.
 */
public class MeterUsers {
	// A user counts as realtime for five minutes after last seen.
	static final long WINDOW = 300000L;
	static LongKeyLinkedMap<Long> seen = new LongKeyLinkedMap<Long>(1024, 0.75f).setMax(100000);

	public static void addActive(long wclientId) {
		// An id of 0 is never recorded.
		if (wclientId != 0) {
			// A repeat visit overwrites the time, so the user's window restarts.
			seen.put(wclientId, System.currentTimeMillis());
		}
	}

	// drops the users not seen in the window, counts the rest
	public static int getUsers(long now) {
		int n = 0;
		for (Enumeration<? extends Map.Entry<Long, Long>> en = seen.entries(); en.hasMoreElements();) {
			Map.Entry<Long, Long> e = en.nextElement();
			// E.g. last seen at 0 and checked at 300000 still counts; at 300001 the user is
			// dropped.
			if (now - e.getValue() > WINDOW) {
				seen.remove(e.getKey());
			} else {
				n++;
			}
		}
		return n;
	}
}
