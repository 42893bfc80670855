/*
 * Checks the TxTrace transaction lifecycle: starting a transaction, recording steps, and what
 * happens to each profile at its end. setUp sets send queue 2 to size zero, so sendDropped2 in
 * TcpRequestMgr acts as a count of profiles handed to the sender. That counter, the StatTranx
 * per-service stats and the ConfTrace flags are static and shared by every test. For that reason
 * each test compares against a count taken at its start or uses its own service name, and restores
 * any flag it changes in finally.
 */
package valvadex.agent.api.trace;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import valvadex.Wait;
import valvadex.agent.Configure;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.control.ActiveTx;
import valvadex.agent.net.TcpRequestMgr;
import valvadex.agent.stat.StatTranx;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceHttpValve;
import valvadex.agent.trace.TraceJakarta;
import valvadex.agent.trace.TraceSamplingManager;
import valvadex.lang.pack.TransactionRec;
import valvadex.lang.step.MessageStepX;
import valvadex.lang.step.MethodStepX;
import valvadex.lang.step.Step;
import valvadex.lang.value.DecimalValue;
import valvadex.lang.value.ListValue;
import valvadex.util.HashUtil;

public class TxTraceTest {

	@BeforeAll
	static void setUp() throws Exception {
		File conf = Files.createTempFile("valvadex", ".conf").toFile();
		// queue 2 takes nothing, so every profile handed over is counted in sendDropped2
		Files.write(conf.toPath(), "net_send_queue2_size=0\ntrace_biz_exceptions=java.lang.IllegalStateException\n".getBytes());
		System.setProperty("valvadex.config", conf.getPath());
		Configure.getInstance().reload();
	}

	static long sent() {
		// Read before and after a test; only the difference matters, because earlier tests have
		// already raised the counter.
		return TcpRequestMgr.getInstance().sendDropped2;
	}

	static TransactionRec stat(String name) {
		// Stats are kept per service under the hash of the service name.
		return StatTranx.getInstance().getService(HashUtil.hash(name));
	}

	@Test
	public void methodInsideATransactionBecomesAStep() {
		long before = sent();
		TraceContext ctx = TxTrace.startTx("/job");
		TxMethodCtx m = TxMethod.start(HashUtil.hash("work"), "work");
		// The one open transaction appears in the active list while it is still running.
		assertEquals(1, ((ListValue) ActiveTx.getActiveTxList(0, 0, null).get("txid")).size());
		// The step array is taken while the transaction is open, so the step can still be checked
		// after endTx.
		Step[] steps = ctx.profile.getSteps();
		TxMethod.end(m, null);
		TxTrace.endTx(ctx, null);
		assertTrue(steps[0] instanceof MethodStepX);
		assertEquals(1, ctx.method_count);
		assertEquals(before + 1, sent());
		// Outside any transaction, TxMethod.start returns null instead of a step context.
		assertNull(TxMethod.start(HashUtil.hash("work"), "work"));
	}

	@Test
	public void activeTransactionWithoutThreadListedAndDetailed() {
		TraceContext ctx = TxTrace.startTx("/nothread");
		// A context with no thread must still appear in both the list and the detail; finally puts
		// the thread back before ending the transaction.
		ctx.thread = null;
		try {
			String txid = Long.toString(ctx.txid);
			assertTrue(ActiveTx.getActiveTxList(0, 0, null).get("txid").toString().contains(txid));
			assertEquals(txid, ActiveTx.getActiveTxDetail(ctx.txid).getText("txid"));
		} finally {
			ctx.thread = Thread.currentThread();
			TxTrace.endTx(ctx, null);
		}
	}

	@Test
	public void fastProfilesAfterTheFirstAreDroppedButErrorsAreSent() {
		// A base time of 60000 ms marks all of these quick transactions as fast. Of the three
		// normal ones only the first is sent and two count as dropped; the one ending in an error
		// is sent anyway. That makes before + 2 sent, with one error.
		ConfTrace.trace_basetime = 60000;
		try {
			long before = sent();
			for (int i = 0; i < 3; i++) {
				TxTrace.endTx(TxTrace.startTx("/fast"), null);
			}
			TxTrace.endTx(TxTrace.startTx("/fast"), new RuntimeException("boom"));
			assertEquals(before + 2, sent());
			assertEquals(2, stat("/fast").drop_profile);
			assertEquals(1, stat("/fast").error);
		} finally {
			ConfTrace.trace_basetime = 0;
		}
	}

	@Test
	public void rejectedProfilesGoOutOnceASecond() {
		long before = sent();
		TxTrace.reject(TxTrace.startTx("/rejected"));
		// Two rejections within the same second send only one profile, and neither rejection
		// counts as an error.
		TxTrace.reject(TxTrace.startTx("/rejected"));
		assertEquals(before + 1, sent());
		assertEquals(0, stat("/rejected").error);
	}

	@Test
	public void samplingTracesUpToItsRateAndCountsTheRest() throws Exception {
		ConfTrace.trace_sampling_enabled = true;
		ConfTrace.trace_sampling_tps = 2;
		try {
			TraceContext third = null;
			int counted = 0;
			// the rate holds within one second: run again when the calls crossed into the next
			for (long second = -1; second != System.currentTimeMillis() / 1000;) {
				second = System.currentTimeMillis() / 1000;
				// Clears any count left over before the three starts.
				TraceSamplingManager.getInstance().getCountAndReset();
				for (int i = 0; i < 2; i++) {
					TxTrace.endTx(TxTrace.startTx("/sampled"), null);
				}
				third = TxTrace.startTx("/sampled");
				// With a rate of 2 per second, the third start returns null and is the single
				// uncounted transaction that getCountAndReset reports.
				counted = TraceSamplingManager.getInstance().getCountAndReset();
				if (third != null) {
					TxTrace.endTx(third, null);
				}
			}
			assertNull(third);
			assertEquals(1, counted);
		} finally {
			ConfTrace.trace_sampling_enabled = false;
		}
	}

	@Test
	public void businessExceptionIsNoError() {
		// IllegalStateException is listed in trace_biz_exceptions in setUp, so ending a
		// transaction with it leaves the error count at 0.
		TxTrace.endTx(TxTrace.startTx("/biz"), new IllegalStateException("business rule"));
		assertEquals(0, stat("/biz").error);
	}

	@Test
	public void childProfileLinksToItsParent() {
		TraceContext parent = TxTrace.startTx("/parent");
		TraceContext child = TxChild.startChild(parent, "task");
		// startChild adds a MessageStepX marker as the parent's first step. Its stepId and ctxid
		// attributes point to the child, and its start time becomes the child's OffsetTime field.
		MessageStepX marker = (MessageStepX) parent.profile.getSteps()[0];
		assertEquals(parent.txid, child.mcaller_txid);
		assertEquals(child.mcaller_stepId, ((DecimalValue) marker.attr.get("stepId")).value);
		assertEquals(child.txid, ((DecimalValue) marker.attr.get("ctxid")).value);
		assertEquals(Integer.toString(marker.start_time), child.fields.getText("OffsetTime"));
		TxChild.endChild(child, null);
		TxTrace.endTx(parent, null);
	}

	@Test
	public void stepOpenAtASplitKeepsItsStart() throws Exception {
		ConfTrace.trace_txsplit_enabled = true;
		// With a maximum of two steps, starting b triggers a split of the profile.
		ConfTrace.trace_txsplit_max_steps = 2;
		try {
			long before = sent();
			TraceContext ctx = TxTrace.startTx("/split");
			// The sleep gives step a a start time above zero, so it is visible when the split part
			// is rebased to 0.
			Thread.sleep(30);
			TxMethodCtx a = TxMethod.start(ctx, 1, "a");
			TxMethod.end(a, null);
			TxMethodCtx b = TxMethod.start(ctx, 2, "b");
			// b is still open at the split, so its start time must stay as it was.
			int start = b.step.start_time;
			// the split-off part is rebased on its first step, a, on another thread
			Wait.until(() -> a.step.start_time == 0);
			TxMethod.end(b, null);
			TxTrace.endTx(ctx, null);
			// and sent from there, before the tests after this one count what is sent
			Wait.until(() -> sent() >= before + 2);
			assertEquals(0, a.step.start_time);
			assertEquals(start, b.step.start_time);
			// Method time may not exceed the transaction's elapsed time after the split.
			assertTrue(ctx.method_time <= ctx.getElapsedTime());
		} finally {
			ConfTrace.trace_txsplit_enabled = false;
		}
	}

	@Test
	public void javaxRequestThroughTheValveAndJakartaSwitchOff() {
		// The proxy stands in for a javax request and answers only the URI and the remote address;
		// every other method returns null.
		Object req = Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { javax.servlet.http.HttpServletRequest.class }, (p, m, a) -> {
					switch (m.getName()) {
					case "getRequestURI":
						return "/javax";
					case "getRemoteAddr":
						return "10.0.0.7";
					default:
						return null;
					}
				});
		TraceContext ctx = (TraceContext) TraceHttpValve.startJavaxValve(req, null);
		assertEquals(HashUtil.hash("/javax"), ctx.service_hash);
		TraceHttpValve.endHttpService(ctx, null);
		// The stat count for the request URI shows the valve both started and ended the
		// transaction.
		assertEquals(1, stat("/javax").count);

		ConfTrace.trace_jakarta_servlet_enabled = false;
		try {
			// With the Jakarta flag off, startHttpService returns null; finally restores the flag
			// to true.
			assertNull(TraceJakarta.startHttpService(req, null));
		} finally {
			ConfTrace.trace_jakarta_servlet_enabled = true;
		}
	}
}
