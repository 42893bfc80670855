/*
 * Tests the trace-helper hook. The settings name Job.run as the pattern and give a start plugin
 * class and an end plugin class. Job is then rewritten by TraceHelperASM and called inside a
 * transaction started on "/job". The assertions read what the end plugin left in that context.
 */
package valvadex.agent.asm;

import static org.junit.jupiter.api.Assertions.*;
import static valvadex.agent.conf.ConfHook.*;

import org.junit.jupiter.api.Test;

import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.plugin.WrContext;
import valvadex.agent.plugin.x.TraceHelperStart;
import valvadex.agent.trace.HookReturn;
import valvadex.agent.trace.TraceContext;
import valvadex.lang.step.MessageStep;
import valvadex.util.HashUtil;

class TraceHelperTest {
	public static class Job {
		public String run() {
			return "Job=[nightly]";
		}
	}

	public static class Start extends TraceHelperStart {
		public void process(WrContext $ctx, HookReturn $point) {
			// Stores the elapsed time under a key made of the hooked class and method plus "st",
			// such as "...TraceHelperTest$Job.runst".
			$ctx.setAttribute($point.class1 + "." + $point.method + "st", "" + $ctx.inner().getElapsedTime());
		}
	}

	static final String JOB = Job.class.getName();

	static TraceContext run(String s) throws Throwable {
		TraceContext ctx = TxTrace.startTx("/job");
		// These settings are read while the class is rewritten, so they must be in place before
		// define.
		hook_trace_helper_patterns = JOB + ".run";
		hook_trace_helper_start_class = s;
		hook_trace_helper_end_class = "valvadex.agent.plugin.x.examples.TraceHelperEndExamples";
		// The empty prefix array keeps the loader from catching other loads; only Job is defined,
		// in rewritten form.
		Class<?> c = new Rewrite(new String[0], new TraceHelperASM()).define(JOB, Rewrite.bytes(JOB));
		assertEquals("Job=[nightly]", HookTest.call(c, "run"));
		// Clears the settings so that later rewrites in the same JVM see no trace-helper pattern.
		hook_trace_helper_patterns = hook_trace_helper_start_class = hook_trace_helper_end_class = "";
		return ctx;
	}

	@Test
	void endPlugin() throws Throwable {
		var ctx = run(Start.class.getName());
		// The end plugin takes the customer id from the run's return value "Job=[nightly]".
		assertEquals("Job=[nightly]", ctx.custid);
		assertEquals(HashUtil.hash64(ctx.custid), ctx.mtid);
		assertEquals("JobLauncher/nightly nightly", ctx.service_name + " " + ctx.login);
		var m = (MessageStep) ctx.profile.getSteps()[0];
		assertEquals(HashUtil.hash(JOB + ".run End"), m.hash);
		assertTrue(m.desc.contains("Gap"));
		TxTrace.endTx(ctx, null);
	}

	@Test
	void failingPlugin() throws Throwable {
		// fails: no start attribute
		var ctx = run("");
		// With no start plugin, the service name stays as the one given to startTx.
		assertEquals("/job", ctx.service_name);
		TxTrace.endTx(ctx, null);
	}
}
