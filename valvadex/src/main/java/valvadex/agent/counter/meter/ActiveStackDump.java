/*
 * Runs a daemon thread that every 10 seconds walks the active trace contexts and appends the
 * current stack of each slow one to its profile as a message step. getInstance creates and starts
 * this class's thread on the first call; a subclass chooses which contexts count by overriding
 * pick.
 */
package valvadex.agent.counter.meter;

import java.util.Enumeration;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfActiveStack;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.MessageStep;
import valvadex.util.HashUtil;
import valvadex.util.ThreadUtil;

/**
 * Every 10 seconds the stacks of up to active_stack_count transactions past their yellow time go
 * into their profiles as message steps, so a slow profile shows where it waited.
 */
public class ActiveStackDump extends Thread {
	private static ActiveStackDump instance;

	public static synchronized ActiveStackDump getInstance() {
		if (instance == null) {
			instance = new ActiveStackDump("ACTIVE STACK");
			instance.start();
		}
		return instance;
	}

	final String title;
	final int hash;

	ActiveStackDump(String title) {
		this.title = title;
		// The title's hash keys the message text registered on each dump, so all steps from this
		// thread share one text entry.
		this.hash = HashUtil.hash(title);
		setName("ValvaDex-" + getClass().getSimpleName());
		setDaemon(true);
	}

	public void run() {
		while (true) {
			ThreadUtil.sleep(10000);
			try {
				int n = ConfActiveStack.active_stack_count;
				// n caps the steps per pass: the loop stops once active_stack_count contexts were
				// dumped, and a count of 0 or less dumps nothing.
				for (Enumeration<TraceContext> en = TraceContextManager.getContextEnumeration(); n > 0 && en.hasMoreElements();) {
					TraceContext ctx = en.nextElement();
					int elapsed = ctx.getElapsedTime();
					// Closed contexts, those without a thread and those younger than their own
					// yellow time are skipped and do not use up n.
					if (ctx.closed || ctx.thread == null || pick(ctx) == false
							|| elapsed < ctx.trace_active_transaction_yellow_time)
						continue;
					MessageStep m = new MessageStep();
					// The step's start time is the elapsed time at the dump, e.g. 4200 for a
					// context 4200 ms old, placing it at that point in the profile.
					m.start_time = elapsed;
					m.hash = hash;
					DataTextAgent.MESSAGE.add(hash, title);
					m.desc = ThreadUtil.getDumpStack(ctx.thread.getStackTrace());
					ctx.profile.add(m);
					n--;
				}
			} catch (Throwable t) {
				// A failure ends only this pass; the loop sleeps and tries again.
				Logger.println(title, 10, t);
			}
		}
	}

	protected boolean pick(TraceContext ctx) {
		return ctx.parent == null;
	}
}
