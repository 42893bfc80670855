package valvadex.collector;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.catalina.Context;
import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.valves.ValveBase;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import valvadex.agent.SecurityMaster;
import valvadex.agent.api.trace.TxMethod;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.net.TcpRequestMgr;
import valvadex.agent.net.TcpSession;
import valvadex.agent.trace.TraceHttpValve;
import valvadex.agent.trace.TraceJakarta;
import valvadex.lang.pack.CounterPack1;
import valvadex.lang.pack.ProfilePack;
import valvadex.lang.service.TxRecord;
import valvadex.lang.step.MethodStepX;
import valvadex.lang.step.Step;
import valvadex.util.HashUtil;
import valvadex.util.IPUtil;

public class CollectorTest {
	static final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	static Collector collector;
	static File conf;

	@BeforeAll
	static void start() throws Exception {
		collector = new Collector(0, new PrintStream(printed, true));
		collector.start();
		conf = new File(Files.createTempDirectory("valvadex").toFile(), "valvadex.conf");
		Files.write(conf.toPath(), "a=1\n".getBytes());
		System.setProperty("valvadex.config", conf.getPath());
		System.setProperty("valvadex_server_port", Integer.toString(collector.getPort()));
		System.setProperty("valvadex.oname", "test-agent");
		// Behind the licence check: no key is accepted, so the test sets the project code itself.
		SecurityMaster.getInstance().PCODE = 1234;
		TcpSession.getInstance();
		TcpRequestMgr.getInstance();
		await("handshake pcode=1234", 1);
	}

	static void await(String text, int times) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (count(text) < times && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		assertTrue(count(text) >= times, printed.toString());
	}

	static int count(String text) {
		return printed.toString().split(java.util.regex.Pattern.quote(text), -1).length - 1;
	}

	@Test
	public void packsReachTheCollector() throws Exception {
		CounterPack1 cp = new CounterPack1();
		cp.tps = 12.5f;
		cp.thread_count = 33;
		DataPackSender.send(cp);
		await("tps=12.5", 1);
		assertTrue(printed.toString().contains("thread_count=33"));

		ProfilePack profile = new ProfilePack();
		profile.transaction = new TxRecord();
		profile.transaction.service = 77;
		profile.transaction.elapsed = 321;
		profile.setProfile(new Step[] { new MethodStepX() });
		DataPackSender.send(profile);
		await("profile service=77 elapsed=321 steps=1", 1);

		DataTextAgent.SERVICE.add(77, "/orders");
		await("text type=1 hash=77 text=/orders", 1);
	}

	@Test
	public void commandsAreAnswered() throws Exception {
		collector.command("config");
		await("answer config #", 1);
		assertTrue(printed.toString().contains("a=1"));
		collector.command("setconfig realtime_interval=4000");
		await("answer setconfig #", 1);
		assertEquals("a=1\nrealtime_interval=4000\n", new String(Files.readAllBytes(conf.toPath())));
	}

	@Test
	public void sessionReopensAfterTheCollectorDropsIt() throws Exception {
		int opened = count("handshake pcode=1234");
		collector.dropAgent();
		await("handshake pcode=1234", opened + 1);
	}

	@Test
	public void httpRequestsAreTracedAndActiveOnesListed() throws Exception {
		CountDownLatch release = new CountDownLatch(1), slowStarted = new CountDownLatch(1);
		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
		tomcat.setPort(0);
		Context context = tomcat.addContext("", null);
		Tomcat.addServlet(context, "app", new HttpServlet() {
			protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
				// what the servlet hook adds: it finds the valve's transaction and starts none
				Object stat = TraceJakarta.startHttpService(req, res);
				RuntimeException thr = null;
				try {
					TxMethod.end(TxMethod.start(HashUtil.hash("work"), "work"), null);
					if (req.getRequestURI().equals("/slow")) {
						slowStarted.countDown();
						release.await(60, TimeUnit.SECONDS);
					}
					if (req.getRequestURI().equals("/fail")) {
						throw thr = new IllegalArgumentException("bad input");
					}
					res.getWriter().write("ok");
				} catch (InterruptedException e) {
				} finally {
					TraceJakarta.endHttpService(stat, thr);
				}
			}
		});
		context.addServletMappingDecoded("/*", "app");
		// what the valve hook adds to StandardEngineValve
		tomcat.getEngine().getPipeline().addValve(new ValveBase() {
			public void invoke(Request request, Response response) throws IOException, ServletException {
				Object stat = TraceHttpValve.startJakartaValve(request, response);
				try {
					getNext().invoke(request, response);
				} finally {
					TraceHttpValve.endHttpService(stat, null);
				}
			}
		});
		tomcat.getConnector();
		tomcat.start();
		String base = "http://127.0.0.1:" + tomcat.getConnector().getLocalPort();
		try {
			assertEquals(200, get(base + "/hello"));
			await("profile service=" + HashUtil.hash("/hello") + " ", 1);
			String line = printed.toString().split("profile service=" + HashUtil.hash("/hello") + " ")[1].split("\n")[0];
			assertTrue(line.contains("steps=1 "), line);
			assertTrue(line.contains("status=200 "), line);
			assertTrue(line.contains("ipaddr=" + IPUtil.toInt("127.0.0.1") + " "), line);
			await("text type=1 hash=" + HashUtil.hash("/hello") + " text=/hello", 1);

			assertEquals(500, get(base + "/fail"));
			await("error_class=java.lang.IllegalArgumentException", 1);
			await("EventPack", 1);

			Thread slow = new Thread(() -> get(base + "/slow"));
			slow.start();
			slowStarted.await();
			collector.command("actx");
			await("answer actx #", 1);
			assertTrue(printed.toString().contains("tx_name=[/slow]"), printed.toString());
			release.countDown();
			slow.join();
		} finally {
			tomcat.stop();
			tomcat.destroy();
		}
	}

	static int get(String url) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			return c.getResponseCode();
		} catch (IOException e) {
			return -1;
		}
	}
}
