package valvadex.util;

import java.util.LinkedList;

/** Two bounded queues with their own capacities, drained together: queue 1 goes first. */
public class RequestDoubleQueue<V> {
	private final LinkedList<V> q1 = new LinkedList<V>(), q2 = new LinkedList<V>();
	private int capacity1, capacity2;

	public RequestDoubleQueue(int capacity1, int capacity2) {
		setCapacity(capacity1, capacity2);
	}

	public synchronized boolean put1(V v) {
		return put(q1, capacity1, v);
	}

	public synchronized boolean put2(V v) {
		return put(q2, capacity2, v);
	}

	private boolean put(LinkedList<V> q, int capacity, V v) {
		// A full queue refuses the item instead of blocking the caller; capacity 0 refuses
		// everything.
		if (q.size() >= capacity) {
			return false;
		}
		q.add(v);
		// notifyAll wakes every thread waiting in get(), not only one.
		notifyAll();
		return true;
	}

	/** Blocks until either queue holds an item; an interrupt does not end the wait. */
	public synchronized V get() {
		while (q1.isEmpty() && q2.isEmpty()) {
			try {
				wait();
			} catch (InterruptedException e) {
			}
		}
		// Queue 2 is served only while queue 1 is empty.
		return q1.isEmpty() ? q2.removeFirst() : q1.removeFirst();
	}

	/**
	 * Lowering a capacity drops nothing already queued; puts are refused until the size falls
	 * below it.
	 */
	public synchronized void setCapacity(int capacity1, int capacity2) {
		this.capacity1 = capacity1;
		this.capacity2 = capacity2;
	}

	public synchronized int size1() {
		return q1.size();
	}
}
