package valvadex.collector;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import valvadex.agent.SecurityMaster;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.net.TcpRequestMgr;
import valvadex.agent.net.TcpSession;
import valvadex.lang.pack.CounterPack1;
import valvadex.lang.pack.ProfilePack;
import valvadex.lang.service.TxRecord;
import valvadex.lang.step.MethodStepX;
import valvadex.lang.step.Step;

public class CollectorTest {
	final ByteArrayOutputStream printed = new ByteArrayOutputStream();

	void await(String text, int times) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (count(text) < times && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		assertEquals(times, count(text), printed.toString());
	}

	int count(String text) {
		return printed.toString().split(java.util.regex.Pattern.quote(text), -1).length - 1;
	}

	@Test
	public void agentSessionReachesTheCollectorAndAnswersCommands() throws Exception {
		Collector collector = new Collector(0, new PrintStream(printed, true));
		collector.start();
		File home = Files.createTempDirectory("valvadex").toFile();
		File conf = new File(home, "valvadex.conf");
		Files.write(conf.toPath(), "a=1\n".getBytes());
		System.setProperty("valvadex.config", conf.getPath());
		System.setProperty("valvadex_server_port", Integer.toString(collector.getPort()));
		System.setProperty("valvadex.oname", "test-agent");
		// Behind the licence check: no key is accepted, so the test sets the project code itself.
		SecurityMaster.getInstance().PCODE = 1234;
		TcpSession.getInstance();
		TcpRequestMgr.getInstance();
		await("handshake pcode=1234", 1);

		CounterPack1 cp = new CounterPack1();
		cp.tps = 12.5f;
		cp.heap_use = 1000;
		cp.thread_count = 33;
		DataPackSender.send(cp);
		await("CounterPack1 ", 1);
		assertTrue(printed.toString().contains("tps=12.5"));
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

		collector.command("config");
		await("answer config #1 {a=1}", 1);
		collector.command("setconfig realtime_interval=4000");
		await("answer setconfig #2", 1);
		assertEquals("a=1\nrealtime_interval=4000\n", new String(Files.readAllBytes(conf.toPath())));

		// the agent notices the lost connection and opens a new one
		collector.dropAgent();
		await("handshake pcode=1234", 2);
		collector.close();
	}
}
