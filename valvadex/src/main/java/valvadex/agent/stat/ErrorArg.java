package valvadex.agent.stat;

import valvadex.agent.trace.TraceContext;

/**
 * One error as it is recorded: the exception, its message and the transaction it happened in.
 * StatError fills txErrorCode when it counts it.
 */
public class ErrorArg {
	public Throwable exception;
	public String className;
	public String message;
	public int status;
	public int sqlErrorCode;
	public int level = 20;
	public long txErrorCode;
	public int service_hash;
	public String service_name;
	public long txid;

	/**
	 * ctx must not be null. className is derived only if unset, so a name set earlier wins.
	 */
	public void setTraceCtx(TraceContext ctx) {
		service_hash = ctx.service_hash;
		service_name = ctx.service_name;
		txid = ctx.txid;
		if (className == null && exception != null) {
			className = exception.getClass().getName();
		}
	}
}
