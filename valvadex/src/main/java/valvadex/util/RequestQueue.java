package valvadex.util;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** A FIFO whose put refuses items past capacity, so a slow consumer never blocks the app. */
public class RequestQueue<V> {
	private final LinkedBlockingQueue<V> q = new LinkedBlockingQueue<V>();
	private volatile int capacity;

	public RequestQueue(int capacity) {
		this.capacity = capacity;
	}

	// synchronized so concurrent puts cannot both pass the size check
	public synchronized boolean put(V v) {
		// The queue itself is unbounded, so capacity holds only here; a lowered capacity drops
		// nothing already queued.
		return q.size() < capacity && q.offer(v);
	}

	/** Blocks until an item arrives; an interrupt does not end the wait. */
	public V get() {
		for (;;) {
			try {
				return q.take();
			} catch (InterruptedException e) {
			}
		}
	}

	/** Returns null when nothing arrives within ms. */
	public V get(long ms) {
		try {
			return q.poll(ms, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			// An interrupt returns null, like a timeout, and the interrupt flag is left cleared.
			return null;
		}
	}

	public void setCapacity(int capacity) {
		this.capacity = capacity;
	}

	public int size() {
		return q.size();
	}
}
