package valvadex.agent.trace;

import java.util.ArrayList;
import java.util.List;

import valvadex.agent.conf.ConfTrace;
import valvadex.agent.data.ProfileVirtualTxThread;
import valvadex.lang.step.Step;
import valvadex.util.IntSet;
import valvadex.util.KeyGen;

/**
 * The steps of one transaction in the order they began. With trace_txsplit_enabled, every
 * trace_txsplit_max_steps steps are split off and sent as a virtual transaction of their own.
 */
public class ProfileCollector {
	private final TraceContext ctx;
	private List<Step> steps = new ArrayList<Step>();
	// indexes of the pushed steps not yet popped
	private final IntSet open = new IntSet();
	private int index;
	private int splitCount;

	public ProfileCollector(TraceContext ctx) {
		this.ctx = ctx;
	}

	public void add(Step step) {
		add(step, false);
	}

	private synchronized void add(Step step, boolean pushed) {
		// Indexes keep counting across splits, so open can still find a step pushed before a
		// split.
		step.index = index++;
		steps.add(step);
		if (pushed) {
			open.put(step.index);
		}
		if (ConfTrace.trace_txsplit_enabled && steps.size() >= ConfTrace.trace_txsplit_max_steps) {
			split();
		}
	}

	/**
	 * A step that stays open until pop: while any is open the profile counts as active.
	 */
	public void push(Step step) {
		add(step, true);
		// Must be matched by exactly one pop, or the profile stays active, or goes negative.
		ctx.profileActive++;
	}

	public synchronized void pop(Step step) {
		ctx.profileActive--;
		open.remove(step.index);
	}

	/**
	 * The steps still open stay for the next part: the virtual transaction rebases the start of
	 * each step it gets, and an open step's end still needs its own.
	 */
	private void split() {
		// Runs with the lock held, since add is its only caller.
		List<Step> closed = new ArrayList<Step>(), rest = new ArrayList<Step>();
		for (Step s : steps) {
			(open.contains(s.index) ? rest : closed).add(s);
		}
		// When every step is still open, nothing is sent. The size stays at or above the limit, so
		// the next add tries again.
		if (closed.isEmpty()) {
			return;
		}
		Step[] part = closed.toArray(new Step[closed.size()]);
		steps = rest;
		splitCount++;
		// The part spans from its first step's start until now, in ms from the transaction start.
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
