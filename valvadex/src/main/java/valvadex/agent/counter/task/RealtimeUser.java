package valvadex.agent.counter.task;

import valvadex.agent.Configure;
import valvadex.agent.counter.ICounterTask;
import valvadex.agent.counter.meter.MeterUsers;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.CounterPack1;
import valvadex.lang.pack.TagCountPack;

/**
 * Sends the count of realtime users: with each counter pack at intervals of five seconds or more;
 * below that Fix5SecCollector sends it on the 5-second boundaries.
 */
public class RealtimeUser implements ICounterTask {
	public void process(CounterPack1 p) {
		// Faster intervals are left to Fix5SecCollector, as the class comment says.
		if (Configure.getInstance().realtime_interval >= 5000) {
			collectRealtimeUser(p.time);
		}
	}

	public static void collectRealtimeUser(long now) {
		TagCountPack pk = new TagCountPack();
		pk.category = "realtime_user";
		pk.time = now;
		// Uses the wall clock rather than p.time to expire users, and the call also removes the
		// expired ones.
		pk.put("user", MeterUsers.getUsers(System.currentTimeMillis()));
		DataPackSender.send(pk);
	}
}
