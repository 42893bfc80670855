/*
 * Checks how Configure loads its settings from a file in a new temporary directory. The file's
 * path is passed through the "valvadex.config" system property. The home and write helpers must
 * run before reload, because reload reads whichever file that property names at the time of the
 * call. The tests cover four cases: values read at reload, a change picked up by the watcher
 * thread that then runs the ConfObserver callbacks, system properties taking precedence over the
 * file, and CmdConfig merging keys into the saved file.
 */
package valvadex.agent;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import valvadex.Wait;
import valvadex.agent.conf.ConfDiagnosis;
import valvadex.agent.conf.ConfLog;
import valvadex.agent.control.CmdConfig;
import valvadex.lang.conf.ConfObserver;
import valvadex.lang.value.MapValue;

public class ConfigureTest {

	/**
	 * Each call creates a new directory and repoints the property, so the next reload in any test
	 * reads this directory's file and not one left by an earlier test.
	 */
	static File home() throws Exception {
		File home = Files.createTempDirectory("valvadex").toFile();
		System.setProperty("valvadex.config", new File(home, "valvadex.conf").getPath());
		return home;
	}

	static void write(File home, String text) throws Exception {
		Files.write(new File(home, "valvadex.conf").toPath(), text.getBytes());
	}

	@Test
	public void readsFileAtStartAndAgainWhenItChanges() throws Exception {
		File home = home();
		// A single file fills fields held in three places: Configure, ConfDiagnosis and ConfLog.
		write(home, "log_root=" + home + "/logs\nrealtime_interval=3000\ndiagnosis_enabled=true\n");
		Configure conf = Configure.getInstance();
		conf.reload();
		assertEquals(3000, conf.realtime_interval);
		assertTrue(ConfDiagnosis.diagnosis_enabled);
		assertEquals(home + "/logs", ConfLog.log_root);

		AtomicInteger seen = new AtomicInteger();
		ConfObserver.add("ConfigureTest", () -> seen.set(Configure.getInstance().realtime_interval));
		// The new text leaves out diagnosis_enabled, so the check further down shows that a
		// removed key goes back to false and does not keep its earlier true.
		write(home, "log_root=" + home + "/logs\nrealtime_interval=40000\n");
		// Wait.until polls, because the observer runs on the watcher thread and only sees 40000
		// after that thread has read the rewritten file.
		Wait.until(() -> seen.get() == 40000);
		// the watcher thread, not a call of ours, read the change and ran the observer
		assertEquals(40000, seen.get());
		assertFalse(ConfDiagnosis.diagnosis_enabled);
	}

	@Test
	public void systemPropertyOverridesFile() throws Exception {
		File home = home();
		write(home, "log_keep_days=9\n");
		// The file says 9 and the property says 3, and the reload must give 3; finally clears the
		// property so that later reloads read the file value again.
		System.setProperty("log_keep_days", "3");
		try {
			Configure.getInstance().reload();
			assertEquals(3, ConfLog.log_keep_days);
		} finally {
			System.clearProperty("log_keep_days");
		}
	}

	@Test
	public void cmdConfigMergesIntoSavedFile() throws Exception {
		File home = home();
		write(home, "a=1\nname=서버é\nrealtime_interval=3000\n");
		Configure.getInstance().reload();
		MapValue m = new MapValue();
		m.put("realtime_interval", "7000");
		m.put("b", "2");
		m.put("dir", "C:\\logs\\dump");
		// realtime_interval is replaced (3000 becomes 7000), b and dir are added, and a and name
		// are kept from the file.
		CmdConfig.update(m);
		// The saved text is in key order (a, b, dir, name, realtime_interval), each backslash is
		// written as two, and the non-ASCII value is kept byte for byte.
		assertEquals("a=1\nb=2\ndir=C:\\\\logs\\\\dump\nname=서버é\nrealtime_interval=7000\n",
				Configure.getInstance().loadText());
		assertEquals(7000, Configure.getInstance().realtime_interval);
		assertEquals("서버é", Configure.getInstance().getValue("name"));
		MapValue read = CmdConfig.readConfig();
		// Five keys in all: the three from the file plus b and dir; dir comes back with single
		// backslashes.
		assertEquals(5, read.size());
		assertEquals("1", read.getText("a"));
		assertEquals("C:\\logs\\dump", read.getText("dir"));
	}
}
