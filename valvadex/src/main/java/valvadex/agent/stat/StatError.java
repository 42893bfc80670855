package valvadex.agent.stat;

import valvadex.agent.conf.ConfStat;
import valvadex.agent.data.DataTextAgent;
import valvadex.lang.pack.TimeCount;
import valvadex.util.BitUtil;
import valvadex.util.HashUtil;
import valvadex.util.ThreadUtil;

/**
 * Errors per service and error code. The code is the class hash (ERROR text) over the message
 * hash (MESSAGE text).
 */
public class StatError extends StatTable<StatError.Key, TimeCount> {
	private static StatError instance;

	public static synchronized StatError getInstance() {
		if (instance == null)
			instance = new StatError();
		return instance;
	}

	record Key(int service, long error) {
	}

	StatError() {
		super("error", "service", "error", "count");
	}

	int max() {
		return ConfStat.stat_error_max_count;
	}

	public long addError(ErrorArg arg) {
		String cls = arg.className != null ? arg.className
				: arg.exception != null ? arg.exception.getClass().getName() : "";
		// message may be null. Its text is registered only when present.
		int c = HashUtil.hash(cls), m = HashUtil.hash(arg.message);
		DataTextAgent.ERROR.add(c, cls);
		if (arg.message != null)
			DataTextAgent.MESSAGE.add(m, arg.message);
		// Class hash high, message hash low, so one exception type with different messages gives
		// different codes.
		long code = BitUtil.composite(c, m);
		// Set even when the table is full and the count is dropped.
		arg.txErrorCode = code;
		TimeCount tc = intern(new Key(arg.service_hash, code));
		if (tc != null)
			tc.count++;
		return code;
	}

	/**
	 * The stack where the unclosed resource was opened joins the message, so each leak site is its
	 * own error and shows where to close it.
	 */
	public long addJdbcLeak(ErrorArg arg, StackTraceElement[] stack) {
		if (stack != null)
			arg.message = arg.message + "\n" + ThreadUtil.getDumpStack(stack);
		return addError(arg);
	}

	void row(Key k, TimeCount v, long[] r) {
		r[0] = k.service;
		r[1] = k.error;
		r[2] = v.count;
	}
}
