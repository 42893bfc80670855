package valvadex.util;

/** Two bounded queues with their own capacities. */
public class RequestDoubleQueue<V> {
	private final RequestQueue<V> q1, q2;

	public RequestDoubleQueue(int capacity1, int capacity2) {
		q1 = new RequestQueue<V>(capacity1);
		q2 = new RequestQueue<V>(capacity2);
	}

	public boolean put1(V v) {
		return q1.put(v);
	}

	public boolean put2(V v) {
		return q2.put(v);
	}

	public void setCapacity(int capacity1, int capacity2) {
		q1.setCapacity(capacity1);
		q2.setCapacity(capacity2);
	}

	public int size1() {
		return q1.size();
	}
}
