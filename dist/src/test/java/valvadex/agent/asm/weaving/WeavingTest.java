/*
 * Checks the Feign and Spring Netty header weaving on real classes: each test loads its target
 * through a class loader whose define step passes the class bytes through WeaveMain.weaving, then
 * drives it by reflection inside a transaction opened with TxTrace.startTx. The shared setup
 * points Configure at a temporary file naming those weavings and mtrace before WeaveMain.load
 * runs.
 */
package valvadex.agent.asm.weaving;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.HttpHeaders;
import valvadex.agent.Configure;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.asm.Rewrite;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.lang.step.HttpcStepX;
import valvadex.lang.step.Step;

public class WeavingTest {

	// loads the classes under the prefixes itself, woven as the transformer weaves them
	static Class<?> load(String name, String... prefixes) throws Exception {
		return new Rewrite(prefixes) {
			public Class<?> define(String n, byte[] b) {
				try {
					// define declares no checked exception, so an IOException from weaving is
					// rethrown unchecked and the load fails.
					return super.define(n, WeaveMain.weaving(this, b, desc(b)));
				} catch (IOException e) {
					throw new IllegalStateException(e);
				}
			}
		}.loadClass(name);
	}

	@BeforeAll
	static void load() throws Exception {
		File conf = Files.createTempFile("valvadex", ".conf").toFile();
		Files.write(conf.toPath(), "weaving=feign,support\nmtrace_enabled=true\n".getBytes());
		// Set before the reload because getConfFile reads valvadex.config on every pass; a new
		// temporary path differs from the recorded one, so this file is read even when Configure
		// already existed.
		System.setProperty("valvadex.config", conf.getPath());
		Configure.getInstance().reload();
		WeaveMain.load();
	}

	@Test
	public void feignCallLeavesAStepAndCarriesTheHeaders() throws Exception {
		List<String> seen = new ArrayList<String>();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", x -> {
			seen.add(x.getRequestHeaders().getFirst(ConfMTrace._trace_mtrace_poid_key));
			x.sendResponseHeaders(204, -1);
			x.close();
		});
		server.start();
		try {
			// Feign's classes and FeignApp are both defined by the weaving loader, and get is
			// called through that class; calling FeignApp.get directly would run the normally
			// loaded copy.
			Class<?> app = load(FeignApp.class.getName(), "feign.", FeignApp.class.getName());
			TraceContext ctx = TxTrace.startTx("/feign");
			int status = (Integer) app.getMethod("get", String.class).invoke(null,
					"http://127.0.0.1:" + server.getAddress().getPort() + "/orders");
			Step[] steps = ctx.profile.getSteps();
			TxTrace.endTx(ctx, null);
			assertEquals(204, status);
			HttpcStepX step = (HttpcStepX) steps[steps.length - 1];
			assertEquals("FeignClient", step.driver);
			assertEquals(204, step.status);
			assertEquals(1, seen.size());
			assertEquals(TraceContext.transferPOID(), seen.get(0));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void nettyHeadersOfALiveTransactionGetItsHeaders() throws Exception {
		String name = "org.springframework.http.support.Netty4HeadersAdapter";
		Class<?> adapter = load(name, name);
		TraceContext ctx = TxTrace.startTx("/netty");
		HttpHeaders headers = new DefaultHttpHeaders();
		// The header carries the live transaction's txid as decimal text; the constructor is the
		// only call on the woven adapter, so the poid header checked below must come from it.
		headers.set("wtp-tx-exchange", Long.toString(ctx.txid));
		adapter.getConstructor(HttpHeaders.class).newInstance(headers);
		TxTrace.endTx(ctx, null);
		assertEquals(TraceContext.transferPOID(), headers.get(ConfMTrace._trace_mtrace_poid_key));
	}
}
