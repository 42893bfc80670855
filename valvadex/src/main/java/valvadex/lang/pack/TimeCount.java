package valvadex.lang.pack;

/**
 * Count, error count and total elapsed ms of one statistics key.
 */
public class TimeCount {
	public int count, error;
	/**
	 * Summed over all count calls; time / count gives the mean.
	 */
	public long time;
}
