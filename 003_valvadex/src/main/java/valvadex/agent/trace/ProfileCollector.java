package valvadex.agent.trace;

import java.util.ArrayList;
import java.util.List;

import valvadex.agent.conf.ConfTrace;
import valvadex.agent.data.ProfileVirtualTxThread;
import valvadex.lang.step.Step;
import valvadex.util.KeyGen;

/**
 * The steps of one transaction in the order they began. With trace_txsplit_enabled, every
 * trace_txsplit_max_steps steps are split off and sent as a virtual transaction of their own.
 */
public class ProfileCollector {
	private final TraceContext ctx;
	private List<Step> steps = new ArrayList<Step>();
	private int index;
	private int splitCount;

	public ProfileCollector(TraceContext ctx) {
		this.ctx = ctx;
	}

	public synchronized void add(Step step) {
		step.index = index++;
		steps.add(step);
		if (ConfTrace.trace_txsplit_enabled && steps.size() >= ConfTrace.trace_txsplit_max_steps) {
			split();
		}
	}

	/**
	 * A step that stays open until pop: while any is open the profile counts as active.
	 */
	public void push(Step step) {
		add(step);
		ctx.profileActive++;
	}

	public void pop(Step step) {
		ctx.profileActive--;
	}

	private void split() {
		Step[] part = steps.toArray(new Step[steps.size()]);
		steps = new ArrayList<Step>();
		splitCount++;
		int start = part[0].start_time;
		ProfileVirtualTxThread.getInstance().add(System.currentTimeMillis(), ctx.service_name + "#" + splitCount,
				KeyGen.next(), start, ctx.getElapsedTime() - start, ctx, part);
	}

	public synchronized Step[] getSteps() {
		return steps.toArray(new Step[steps.size()]);
	}

	public int getSplitCount() {
		return splitCount;
	}
}
