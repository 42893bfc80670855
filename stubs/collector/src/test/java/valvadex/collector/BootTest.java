package valvadex.collector;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.sun.tools.attach.VirtualMachine;

import tiny.TinyMain;
import valvadex.util.HashUtil;

public class BootTest {
	static final String JAR = new File("../../valvadex/target/valvadex.agent.jar").getAbsolutePath();
	static final String PROFILE = "profile service=" + HashUtil.hash("tiny.TinyMain.work") + " ";

	final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	File home;

	Process start(boolean premain) throws Exception {
		Collector collector = new Collector(0, new PrintStream(printed, true));
		collector.start();
		home = Files.createTempDirectory("valvadex").toFile();
		Files.write(new File(home, "valvadex.conf").toPath(), ("valvadex_server_port=" + collector.getPort()
				+ "\nhook_service_patterns=tiny.TinyMain.work\nlog_root=" + home + "/logs\n").getBytes());
		String java = System.getProperty("java.home") + "/bin/java";
		ProcessBuilder pb = premain
				? new ProcessBuilder(java, "-javaagent:" + JAR, "-Dvalvadex.home=" + home, "-cp", "target/test-classes",
						TinyMain.class.getName())
				: new ProcessBuilder(java, "-Dvalvadex.home=" + home, "-cp", "target/test-classes", TinyMain.class.getName());
		return pb.redirectErrorStream(true).redirectOutput(new File(home, "out.txt")).start();
	}

	String read(String file) throws Exception {
		return new String(Files.readAllBytes(new File(home, file).toPath()));
	}

	// the first profile with a step: its call's socket connect, once java.net.Socket is hooked
	Matcher awaitProfile(Process p) throws Exception {
		Matcher m = Pattern.compile(PROFILE + "elapsed=\\d+ steps=([1-9]\\d*)").matcher("");
		try {
			for (long end = System.currentTimeMillis() + 60000; !m.reset(printed.toString()).find()
					&& System.currentTimeMillis() < end;) {
				Thread.sleep(200);
			}
			assertTrue(m.find(0), printed.toString());
			return m;
		} finally {
			p.destroy();
		}
	}

	@Test
	public void premainBootsTheAgentTracesACallAndHooksEachBootClassOnce() throws Exception {
		// java.net.Socket loads after premain, for the agent's session, and is hooked then
		Matcher m = awaitProfile(start(true));
		// one connect per call, one socket step
		assertEquals("1", m.group(1));
		String log = read("logs/valvadex.log");
		assertTrue(log.contains("[BOOT] ValvaDex 1.0.0 premain"), log);
		assertTrue(log.contains("ValvaDex agent started"), log);
	}

	@Test
	public void agentAttachedAtRunTimeTracesCallsMadeAfterIt() throws Exception {
		Process p = start(false);
		// attach once the application runs its main
		for (long end = System.currentTimeMillis() + 60000; !read("out.txt").contains(TinyMain.STARTED)
				&& System.currentTimeMillis() < end;) {
			Thread.sleep(100);
		}
		VirtualMachine vm = VirtualMachine.attach(Long.toString(p.pid()));
		vm.loadAgent(JAR);
		vm.detach();
		awaitProfile(p);
		// OSHI loads attached too
		String log = read("logs/valvadex.log");
		assertFalse(log.contains("[OSHI]"), log);
	}
}
