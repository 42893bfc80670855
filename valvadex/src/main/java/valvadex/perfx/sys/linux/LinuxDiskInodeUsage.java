package valvadex.perfx.sys.linux;

import java.util.List;

import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.TagCountPack;
import valvadex.perfx.plugin.PerfXUtil;

public class LinuxDiskInodeUsage {
	/**
	 * One pack per mounted device. Java cannot read statvfs inode counts, so they come from
	 * "df -iP": file system, inodes, used, free, use%, mount point.
	 */
	public static void send() {
		List<String> lines = PerfXUtil.exec("df", "-iP");
		// Starts at 1 to skip the header. A failed df gives no lines and sends nothing.
		for (int i = 1; i < lines.size(); i++) {
			String[] f = lines.get(i).trim().split("\\s+");
			// Pseudo file systems and those without inode counts ("-") are left out.
			if (f.length < 6 || !f[0].startsWith("/dev/") || !f[1].matches("\\d+"))
				continue;
			TagCountPack p = PerfXUtil.pack("disk_inode");
			p.putTag("device", f[0]);
			// -P keeps each entry on one line, so the mount point is always the sixth field.
			p.putTag("mount", f[5]);
			p.put("inode_total", Long.parseLong(f[1]));
			p.put("inode_used", Long.parseLong(f[2]));
			p.put("inode_free", Long.parseLong(f[3]));
			DataPackSender.send(p, false);
		}
	}
}
