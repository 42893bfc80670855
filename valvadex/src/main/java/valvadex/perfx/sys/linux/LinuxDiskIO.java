/*
 * Reads /proc/diskstats once per call and sends a disk_io pack for each device whose name is in
 * the given set, holding its cumulative counts, bytes and milliseconds.
 */
package valvadex.perfx.sys.linux;

import java.nio.file.Files;
import java.nio.file.Paths;

import valvadex.agent.Logger;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.TagCountPack;
import valvadex.perfx.plugin.PerfXUtil;
import valvadex.util.StringLinkedSet;

public class LinuxDiskIO {
	/**
	 * One pack per listed disk with its running totals from /proc/diskstats (sectors are 512 bytes,
	 * times in ms).
	 */
	public static void send(StringLinkedSet disks) {
		try {
			for (String line : Files.readAllLines(Paths.get("/proc/diskstats"))) {
				String[] f = line.trim().split("\\s+");
				// Each line holds major, minor and name, then the counters; lines with fewer than
				// 14 fields or an unlisted name are skipped.
				if (f.length < 14 || !disks.contains(f[2]))
					continue;
				TagCountPack p = PerfXUtil.pack("disk_io");
				p.putTag("device", f[2]);
				p.put("read_count", Long.parseLong(f[3]));
				// Sector counts become bytes, so 10 sectors give 5120.
				p.put("read_bytes", Long.parseLong(f[5]) * 512);
				p.put("read_time", Long.parseLong(f[6]));
				p.put("write_count", Long.parseLong(f[7]));
				p.put("write_bytes", Long.parseLong(f[9]) * 512);
				p.put("write_time", Long.parseLong(f[10]));
				p.put("io_time", Long.parseLong(f[12]));
				DataPackSender.send(p, false);
			}
		} catch (Throwable t) {
			Logger.println("PX004", 60, t);
		}
	}
}
