/*
 * Runs a daemon thread that wakes on each 5-second wall-clock boundary and, only while
 * realtime_interval is below 5000 ms, sends the hit map taken from MeterService and collects
 * realtime users for that boundary.
 */
package valvadex.agent.counter;

import valvadex.agent.Configure;
import valvadex.agent.counter.meter.tx.MeterService;
import valvadex.agent.counter.task.RealtimeUser;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.AbstractPack;
import valvadex.util.ThreadUtil;

public class Fix5SecCollector extends Thread {
	private static Fix5SecCollector instance;

	public final static synchronized Fix5SecCollector getInstance() {
		if (instance == null) {
			instance = new Fix5SecCollector();
			instance.setName("ValvaDex-CountCollector-5Sec");
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	public void run() {
		MeterService meterService = MeterService.getInstance();
		Configure conf = Configure.getInstance();

		int t5sec = 5000;
		long next = t5sec + System.currentTimeMillis() / t5sec * t5sec;

		while (true) {
			long now = System.currentTimeMillis();
			while (now < next) {
				ThreadUtil.sleep(50);
				now = System.currentTimeMillis();
			}
			// Waking at 15030, for example, stamps 15000 and sets next to 20000; the 3000 ms sleep
			// afterwards stays inside that 5 s gap.
			now = now / t5sec * t5sec;
			next = now + t5sec;
			
			if(conf.realtime_interval<t5sec) {
				AbstractPack hitmap = meterService.getAndResetHitMap().getPack(now);
				DataPackSender.sendHitMap(hitmap);
				RealtimeUser.collectRealtimeUser(now);
			}
			ThreadUtil.sleep(3000);
		}
	}
}
