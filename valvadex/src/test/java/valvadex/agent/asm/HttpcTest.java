/*
 * Checks that HttpcASM records outgoing HTTP calls from Apache HttpClient 5, Spring RestTemplate
 * and an HttpURLConnection subclass. App and the client libraries are loaded through the Rewrite
 * loader so the hook reaches them. A local JDK HttpServer answers 500 for /err and 200 for any
 * other path, and keeps the last request's headers in seen. check expects one call inside a
 * transaction to give exactly one HttpcStepX, one meter entry for the host and a registered URL
 * text.
 */
package valvadex.agent.asm;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.net.*;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.junit.jupiter.api.*;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

import com.sun.net.httpserver.*;

import valvadex.agent.Configure;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.counter.meter.MeterHTTPC;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.proxy.*;
import valvadex.agent.stat.StatHttpc;
import valvadex.agent.trace.*;
import valvadex.lang.step.HttpcStepX;
import valvadex.lang.step.Step;
import valvadex.util.HashUtil;

public class HttpcTest {
	/**
	 * Headers of the last request received; Req reads them back to link a callee to its caller.
	 */
	static Headers seen;
	static String host;
	/**
	 * The transaction of the last get, used by the header test to compare txid and mtid.
	 */
	static TraceContext ctx;
	static Rewrite loader = new Rewrite(new String[] { "org.apache.hc.", "org.springframework.", App.class.getName() },
			new HttpcASM());

	@BeforeAll
	static void serve() throws Exception {
		Configure.getInstance();
		// Port 0 lets the system pick a free port; host holds the port actually bound.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", x -> {
			seen = x.getRequestHeaders();
			// The -1 length sends no body.
			x.sendResponseHeaders(x.getRequestURI().getPath().equals("/err") ? 500 : 200, -1);
			x.close();
		});
		server.start();
		host = "127.0.0.1:" + server.getAddress().getPort();
	}

	static Object run(String client, String url) throws Throwable {
		// Resets the meter so the next check counts only this call. An exception is returned
		// instead of thrown, so a failed call still leaves its step to inspect.
		MeterHTTPC.getInstance().getAndReset();
		try {
			return HookTest.call(loader.loadClass(App.class.getName()), client, url);
		} catch (Exception e) {
			return e;
		}
	}

	// the call's one step in a transaction
	static HttpcStepX get(String client, String url) throws Throwable {
		ctx = TxTrace.startTx("/app");
		run(client, url);
		Step[] s = ctx.profile.getSteps();
		TxTrace.endTx(ctx, null);
		// Exactly one step, so a client built on another client, such as RestTemplate over a
		// connection, is not recorded twice.
		assertEquals(1, s.length);
		return (HttpcStepX) s[0];
	}

	static void check(String client, String path, int status) throws Throwable {
		HttpcStepX s = get(client, "http://" + host + path);
		// The step stores the path and the host as hashes of their text.
		assertEquals(HashUtil.hash(path), s.url);
		assertEquals(HashUtil.hash(host), s.host);
		assertEquals(status, s.status);
		assertEquals(status != 200, s.error != 0);
		// add returns false because the hook has already registered the path under this hash.
		assertFalse(DataTextAgent.HTTPC_URL.add(s.url, path));
		assertEquals(1, MeterHTTPC.getInstance().getAndReset().get(s.host).count);
		assertTrue(StatHttpc.getInstance().size() > 0);
	}

	@Test
	public void eachClientsCallIsAStep() throws Throwable {
		// outside a transaction nothing is recorded
		assertEquals(500, run("apache", "http://" + host + "/err"));
		assertEquals(0, MeterHTTPC.getInstance().getAndReset().size());
		check("apache", "/ok", 200);
		check("spring", "/ok", 200);
		check("conn", "/ok", 200);
	}

	@Test
	public void restTemplateOverAConnectionReadingItsBodyIsOneStep() throws Throwable {
		check("springConn", "/ok", 200);
	}

	@Test
	public void errorAnswerOrRefusedConnectionIsAnError() throws Throwable {
		check("apache", "/err", 500);
		// Nothing listens on port 1, so the refused connection gives status 0 with the error set.
		HttpcStepX s = get("conn", "http://127.0.0.1:1");
		assertEquals(0, s.status);
		assertNotEquals(0, s.error);
	}

	@Test
	public void headersLinkTheCalleeToTheCaller() throws Throwable {
		// With mtrace on, the client hook adds caller headers; the server keeps them in seen, and
		// Req hands them to setCaller.
		ConfMTrace.mtrace_enabled = true;
		check("spring", "/ok", 200);
		ConfMTrace.mtrace_enabled = false;
		TraceContext callee = new TraceContext(0);
		MTraceHelper.setCaller(callee, new HttpCtx(new Req(), null).request);
		assertEquals(ctx.txid, callee.mcaller_txid);
		assertEquals(ctx.mtid, callee.mtid);
	}

	@Test
	public void adapterSeesTheClientsClasses() throws Throwable {
		String n = "org.apache.hc.core5.http.HttpHost";
		// The adapter is loaded by a child of the Rewrite loader, so HttpHost resolves to the very
		// same Class the client uses.
		ClassLoader l = HttpClientFactory.create(loader, "valvadex.xtra.httpc.HttpClient50").getClass().getClassLoader();
		assertSame(loader, l.getParent());
		assertSame(loader.loadClass(n), l.loadClass(n));
	}

	public static class Req {
		public String getHeader(String k) {
			return seen.getFirst(k);
		}
	}

	public static class App {
		public static int apache(String url) throws Exception {
			try (var c = HttpClients.createDefault(); var r = c.execute(new HttpGet(url))) {
				return r.getCode();
			}
		}

		public static int spring(String url) {
			return new RestTemplate().getForEntity(url, String.class).getStatusCode().value();
		}

		public static String springConn(String url) {
			return new RestTemplate(new SimpleClientHttpRequestFactory() {
				protected HttpURLConnection openConnection(URL u, Proxy p) throws IOException {
					return new Conn(u);
				}
			}).getForObject(url, String.class);
		}

		public static int conn(String url) throws Exception {
			Conn c = new Conn(new URL(url));
			c.getInputStream().close();
			return c.getResponseCode();
		}

		// HttpURLConnection's look-alike: the JDK's own cannot be defined in a test loader
		static class Conn extends HttpURLConnection {
			final HttpURLConnection real;

			Conn(URL u) throws IOException {
				super(u);
				real = (HttpURLConnection) u.openConnection();
			}

			public InputStream getInputStream() throws IOException {
				return real.getInputStream();
			}

			// as the JDK's, it reads the status through getInputStream
			public int getResponseCode() throws IOException {
				getInputStream();
				return real.getResponseCode();
			}

			public void connect() {
			}

			public void disconnect() {
			}

			public boolean usingProxy() {
				return false;
			}
		}
	}
}
