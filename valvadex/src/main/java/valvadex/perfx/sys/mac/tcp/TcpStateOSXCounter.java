package valvadex.perfx.sys.mac.tcp;

import java.util.Arrays;
import java.util.List;

import valvadex.perfx.plugin.PerfXUtil;
import valvadex.perfx.sys.linux.tcp.TcpStateCounter;

public class TcpStateOSXCounter {
	public static void tcp4() {
		count("tcp4");
	}

	public static void tcp6() {
		count("tcp6");
	}

	/**
	 * Lines of "netstat -an -p tcp" start with tcp4/tcp46/tcp6 and end with the state; a tcp46
	 * socket counts as v6. Names are mapped to the Linux ones so both platforms send the same keys.
	 */
	static void count(String proto) {
		List<String> states = Arrays.asList(TcpStateCounter.STATES);
		long[] n = new long[states.size()];
		for (String line : PerfXUtil.exec("netstat", "-an", "-p", "tcp")) {
			String[] f = line.trim().split("\\s+");
			// tcp46 becomes tcp6. Any other first field, header lines included, is skipped.
			if (!f[0].replace("46", "6").equals(proto))
				continue;
			// Examples: FIN_WAIT_1 becomes FIN_WAIT1, SYN_RCVD becomes SYN_RECV, CLOSED becomes
			// CLOSE.
			int i = states.indexOf(f[f.length - 1].replace("FIN_WAIT_", "FIN_WAIT").replace("RCVD", "RECV")
					.replace("CLOSED", "CLOSE"));
			// Names not in the table give -1 and are skipped.
			if (i > 0)
				n[i]++;
		}
		// The category is the proto, tcp4 or tcp6, matching the Linux categories.
		TcpStateCounter.send(proto, n);
	}
}
