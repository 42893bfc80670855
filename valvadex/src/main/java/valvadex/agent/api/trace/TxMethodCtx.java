package valvadex.agent.api.trace;

import valvadex.agent.trace.TraceContext;
import valvadex.lang.step.MethodStepX;

/**
 * What a method's start hands to its end: the transaction and the step it opened.
 */
public class TxMethodCtx {
	/**
	 * The transaction both ends act on.
	 */
	public final TraceContext ctx;
	/**
	 * Null when the start opened the transaction itself. end then closes the transaction instead
	 * of popping a step.
	 */
	public final MethodStepX step;

	public TxMethodCtx(TraceContext ctx, MethodStepX step) {
		this.ctx = ctx;
		this.step = step;
	}
}
