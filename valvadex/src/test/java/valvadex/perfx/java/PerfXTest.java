/*
 * Checks that the Java and Linux perf collectors emit at least the expected number of packs. Send
 * queue 1 is configured with size 0, so each pack handed to it raises TcpRequestMgr.sendDropped1.
 * sent() reads that counter, and the tests compare it before and after collection.
 */
package valvadex.perfx.java;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import valvadex.agent.Configure;
import valvadex.agent.net.TcpRequestMgr;
import valvadex.perfx.sys.linux.*;
import valvadex.perfx.sys.linux.tcp.TcpStateCounter;
import valvadex.util.StringLinkedSet;
import valvadex.util.SystemUtil;

public class PerfXTest {
	// Queue 1 takes nothing, so every pack handed over is counted in sendDropped1.
	public static void conf(String s) throws Exception {
		// The size-0 queue line is written ahead of the caller's settings, so every config reload
		// keeps the counter-based measurement.
		File f = File.createTempFile("valvadex", ".conf");
		Files.write(f.toPath(), ("net_send_queue1_size=0\n" + s).getBytes());
		System.setProperty("valvadex.config", f.getPath());
		Configure.getInstance().reload();
	}

	@BeforeAll
	static void conf() throws Exception {
		conf("tagcount_subset_v1_enabled=true\ntagcount_subset_v2_enabled=true\n");
	}

	public static long sent() {
		return TcpRequestMgr.getInstance().sendDropped1;
	}

	@Test
	public void javaActionsRunOncePerInterval() {
		PerfXJava x = new PerfXJava();
		long before = sent();
		assertTrue(x.process(100000));
		// v2: 4 packs; v1: memory, OS and one per GC and pool
		assertTrue(sent() - before >= 6 + ManagementFactory.getGarbageCollectorMXBeans().size()
				+ ManagementFactory.getMemoryPoolMXBeans().size());
		// The first run was at 100000; 104999 is 4999 later and is rejected, while 105000 (5000
		// later) runs again.
		assertFalse(x.process(104999));
		assertTrue(x.process(105000));
	}

	@Test
	public void linuxDiskInodeAndTcpPacks() {
		assumeTrue(SystemUtil.IS_LINUX);
		long before = sent();
		StringLinkedSet disks = LinuxDiskList.getDisks();
		LinuxDiskIO.send(disks);
		LinuxDiskInodeUsage.send();
		TcpStateCounter.tcp();
		TcpStateCounter.tcp6();
		assertTrue(disks.size() > 0);
		// Expects at least one IO pack per disk, plus three more: inode usage, tcp and tcp6.
		assertTrue(sent() - before >= disks.size() + 3);
	}
}
