package valvadex.agent.counter.meter.tx;

/**
 * The hit map with even 100 ms slots up to one minute, for a view that plots times directly.
 */
public class BucketHitView extends BucketHitMap {
	public BucketHitView() {
		super(600);
	}

	int slot(int ms) {
		// E.g. 250 ms goes to slot 2; 60 s and slower clamp to slot 599 in add.
		return ms / 100;
	}
}
