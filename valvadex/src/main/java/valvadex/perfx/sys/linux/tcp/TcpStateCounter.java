/*
 * Counts the sockets in the kernel's TCP tables by state and sends one pack per table, tagged tcp4
 * or tcp6; the macOS counter reuses STATES and send so both platforms report the same keys.
 */
package valvadex.perfx.sys.linux.tcp;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import valvadex.agent.Logger;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.TagCountPack;
import valvadex.perfx.plugin.PerfXUtil;

public class TcpStateCounter {
	// Indexed by the kernel's state code (the "st" column of /proc/net/tcp, in hex).
	public static final String[] STATES = { "", "ESTABLISHED", "SYN_SENT", "SYN_RECV", "FIN_WAIT1", "FIN_WAIT2",
			"TIME_WAIT", "CLOSE", "CLOSE_WAIT", "LAST_ACK", "LISTEN", "CLOSING" };

	public static void tcp() {
		count("/proc/net/tcp", "tcp4");
	}

	public static void tcp6() {
		count("/proc/net/tcp6", "tcp6");
	}

	static void count(String file, String category) {
		try {
			List<String> lines = Files.readAllLines(Paths.get(file));
			long[] n = new long[STATES.length];
			for (int i = 1; i < lines.size(); i++) {
				int st = Integer.parseInt(lines.get(i).trim().split("\\s+")[3], 16);
				// State codes past CLOSING are dropped rather than indexing past the array.
				if (st < n.length)
					n[st]++;
			}
			send(category, n);
		} catch (Throwable t) {
			Logger.println("PX005", 60, t);
		}
	}

	// One pack of connection counts per state, zeros included.
	public static void send(String category, long[] n) {
		TagCountPack p = PerfXUtil.pack(category);
		for (int i = 1; i < n.length; i++)
			p.put(STATES[i], n[i]);
		DataPackSender.send(p, false);
	}
}
