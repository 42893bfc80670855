package valvadex.agent.counter.task;

import valvadex.agent.counter.ICounterTask;
import valvadex.agent.counter.meter.MeterHTTPC;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.CounterPack1;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.value.ListValue;
import valvadex.util.IntEnumer;
import valvadex.util.IntKeyLinkedMap;

/**
 * Sends the interval's outgoing calls by host: one pack with a list entry per host of count, time
 * sum (ms) and errors; none when there were no calls.
 */
public class ServiceHttpCall implements ICounterTask {
	final String category, key;
	final MeterHTTPC meter;

	public ServiceHttpCall() {
		this("httpc", "host", MeterHTTPC.getInstance());
	}

	ServiceHttpCall(String category, String key, MeterHTTPC meter) {
		this.category = category;
		this.key = key;
		this.meter = meter;
	}

	public void process(CounterPack1 p) {
		// Taking and resetting in one step means each call is counted in exactly one interval,
		// even if more arrive while this pack is built.
		IntKeyLinkedMap<MeterHTTPC.Bucket> t = meter.getAndReset();
		if (t.size() == 0)
			return;
		TagCountPack pk = new TagCountPack();
		pk.category = category;
		pk.time = p.time;
		// The four lists are parallel: entry i of each describes the same meter key.
		ListValue keys = pk.fields.newList(key), count = pk.fields.newList("count"), time = pk.fields.newList("time"),
				error = pk.fields.newList("error");
		for (IntEnumer en = t.keys(); en.hasMoreElements();) {
			int k = en.nextInt();
			MeterHTTPC.Bucket b = t.get(k);
			// k is the int key the meter files the call under, not a host name.
			keys.add(k);
			count.add(b.count);
			time.add(b.time);
			error.add(b.error);
		}
		DataPackSender.send(pk);
	}
}
