package valvadex.perfx.sys.linux;

import java.nio.file.FileStore;
import java.nio.file.FileSystems;
import java.nio.file.Paths;

import valvadex.agent.Logger;
import valvadex.util.StringLinkedSet;

public class LinuxDiskList {
	/**
	 * Kernel names (as in /proc/diskstats) of the block devices behind the mounted file stores;
	 * links such as /dev/mapper/x resolve to dm-N.
	 */
	public static StringLinkedSet getDisks() {
		StringLinkedSet disks = new StringLinkedSet();
		for (FileStore fs : FileSystems.getDefault().getFileStores()) {
			try {
				// Only stores backed by a device are kept. Other stores have names outside /dev/.
				if (fs.name().startsWith("/dev/"))
					disks.put(Paths.get(fs.name()).toRealPath().getFileName().toString());
			} catch (Throwable t) {
				// A store that cannot be resolved is logged and skipped. The others are still
				// listed.
				Logger.println("PX003", 60, t);
			}
		}
		return disks;
	}
}
