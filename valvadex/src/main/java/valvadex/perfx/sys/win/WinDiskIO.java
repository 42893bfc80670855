package valvadex.perfx.sys.win;

import java.util.Arrays;
import java.util.List;

import valvadex.agent.Logger;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.TagCountPack;
import valvadex.perfx.plugin.PerfXUtil;

public class WinDiskIO {
	/**
	 * WMI[i] is sent under KEYS[i], so both arrays must keep the same order.
	 */
	static final String[] WMI = { "DiskReadsPerSec", "DiskReadBytesPerSec", "DiskWritesPerSec", "DiskWriteBytesPerSec" };
	static final String[] KEYS = { "read_count", "read_bytes", "write_count", "write_bytes" };

	/**
	 * One pack per physical disk with the raw (running total) counters of WMI, keyed as on Linux;
	 * the csv header gives the column order.
	 */
	public static void send() {
		List<String> head = null;
		for (String line : PerfXUtil.exec("wmic", "path", "Win32_PerfRawData_PerfDisk_PhysicalDisk", "get",
				"Name," + String.join(",", WMI), "/format:csv")) {
			// CSV rows hold Node, Name and the four counters, 6 fields in all. Blank and shorter
			// lines are skipped.
			List<String> f = Arrays.asList(line.trim().split(","));
			if (f.size() < 6)
				continue;
			// The first full-width row is the header.
			if (head == null) {
				head = f;
				continue;
			}
			try {
				TagCountPack p = PerfXUtil.pack("disk_io");
				p.putTag("device", f.get(head.indexOf("Name")));
				for (int i = 0; i < WMI.length; i++)
					p.put(KEYS[i], Long.parseLong(f.get(head.indexOf(WMI[i]))));
				DataPackSender.send(p, false);
			} catch (Throwable t) {
				// A bad row is logged and skipped. Later disks are still sent.
				Logger.println("PX006", 60, t);
			}
		}
	}
}
