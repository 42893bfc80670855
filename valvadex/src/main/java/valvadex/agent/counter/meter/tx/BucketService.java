/*
 * Keeps running totals, under the instance lock, for the finished transactions of one interval:
 * counts, errors, Apdex satisfied and tolerated counts, and sums of elapsed time, its square and
 * call times.
 */
package valvadex.agent.counter.meter.tx;

import java.util.concurrent.atomic.AtomicInteger;

import valvadex.lang.service.TxRecord;

/**
 * Sums over the finished transactions of one counter interval.
 */
public class BucketService {
	public final AtomicInteger count = new AtomicInteger();
	public int error, count_satisfied, count_tolerated;
	public long timeSum, time_sqr_sum, dbcSum, sqlSum, httpcSum;

	public synchronized void add(TxRecord tx, boolean err) {
		count.incrementAndGet();
		if (err)
			error++;
		// Apdex 2 is satisfied and 1 tolerated.
		if (tx.apdex == 2)
			count_satisfied++;
		else if (tx.apdex == 1)
			count_tolerated++;
		timeSum += tx.elapsed;
		// The cast comes before the multiply so the square is taken in long; an int product would
		// overflow above 46,340 ms.
		time_sqr_sum += (long) tx.elapsed * tx.elapsed;
		dbcSum += tx.dbcTime;
		sqlSum += tx.sqlTime;
		httpcSum += tx.httpcTime;
	}
}
