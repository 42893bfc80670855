package valvadex.lang.pack;

/**
 * Per-service totals for one statistics period, and whether a profile has been sent for it.
 */
public class TransactionRec {
	/**
	 * Every field here is a FieldCodec type, so none would be skipped if coded.
	 */
	public int count, error, time_max, time_min, apdex_satisfied, apdex_tolerated, drop_profile;
	public int sql_count, sql_fetch, httpc_count;
	public long time_sum, time_sqr_sum, sql_time, sql_fetch_time, httpc_time, malloc_sum, cpu_sum;
	public boolean profiled;
	public String appctx;
}
