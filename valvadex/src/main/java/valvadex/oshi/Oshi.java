package valvadex.oshi;

import oshi.SystemInfo;
import oshi.hardware.CentralProcessor;
import oshi.hardware.GlobalMemory;
import oshi.hardware.NetworkIF;
import oshi.software.os.OSFileStore;
import oshi.software.os.OSProcess;
import oshi.software.os.OperatingSystem;
import valvadex.agent.proxy.IOshi;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.value.MapValue;

/**
 * IOshi on OSHI. CPU figures are differences since the previous call, which the counter cycle
 * makes once per interval.
 */
public class Oshi implements IOshi {
	/**
	 * One SystemInfo feeds every reader below, so hardware and OS handles are looked up once.
	 */
	final SystemInfo si = new SystemInfo();
	final CentralProcessor proc = si.getHardware().getProcessor();
	final GlobalMemory memory = si.getHardware().getMemory();
	final OperatingSystem os = si.getOperatingSystem();
	/**
	 * Tick counts from the previous getCpu call; null until the first call.
	 */
	long[] ticks;
	OSProcess lastProc;

	public Cpu getCpu() {
		// OSHI tick order is user, nice, system, idle, iowait, irq, softirq, steal. The first call
		// only stores a baseline and returns null.
		long[] t = proc.getSystemCpuLoadTicks(), p = ticks;
		ticks = t;
		if (p == null)
			return null;
		float sum = 0;
		for (int i = 0; i < t.length; i++)
			sum += p[i] = t[i] - p[i];
		// If no ticks passed between calls, null is returned instead of dividing by zero.
		if (sum <= 0)
			return null;
		Cpu c = new Cpu();
		c.user = (p[0] + p[1]) * 100f / sum;
		c.sys = p[2] * 100f / sum;
		c.wait = p[4] * 100f / sum;
		c.irq = (p[5] + p[6]) * 100f / sum;
		c.stolen = p[7] * 100f / sum;
		// busy: all but idle and I/O wait
		c.total = 100f - (p[3] + p[4]) * 100f / sum;
		return c;
	}

	/**
	 * Used share of the file system whose mount point is the longest prefix of path.
	 */
	public float disk(String path) {
		OSFileStore best = null;
		for (OSFileStore f : os.getFileSystem().getFileStores()) {
			// The longest matching mount wins, e.g. /data/x picks /data over /.
			if (path.startsWith(f.getMount()) && (best == null || f.getMount().length() > best.getMount().length()))
				best = f;
		}
		// No matching store, or one that reports no size, gives 0.
		if (best == null || best.getTotalSpace() <= 0)
			return 0f;
		return (best.getTotalSpace() - best.getUsableSpace()) * 100f / best.getTotalSpace();
	}

	/**
	 * Bytes received and sent per interface, running totals since the machine started.
	 */
	public TagCountPack network() {
		TagCountPack pk = new TagCountPack();
		pk.category = "network";
		MapValue f = pk.fields;
		for (NetworkIF n : si.getHardware().getNetworkIFs()) {
			f.internList("name").add(n.getName());
			f.internList("bytes_recv").add(n.getBytesRecv());
			f.internList("bytes_sent").add(n.getBytesSent());
		}
		return pk;
	}

	// No OSHI plug-ins ship with this agent.
	public void loadPlugin() {
	}

	public int pid() {
		return os.getProcessId();
	}

	/**
	 * Share of all cores the process used since the previous call.
	 */
	public float procCpu(int pid) {
		// The first call only records a baseline and returns 0.
		OSProcess p = os.getProcess(pid), last = lastProc;
		lastProc = p;
		if (p == null || last == null)
			return 0f;
		// Divided by the logical core count, so one busy core out of 4 reads 25.
		return (float) (p.getProcessCpuLoadBetweenTicks(last) * 100 / proc.getLogicalProcessorCount());
	}

	public float mem() {
		// Used is total minus available, e.g. 16 GB total with 4 GB available gives 75.
		return (memory.getTotal() - memory.getAvailable()) * 100f / memory.getTotal();
	}

	public float swap() {
		long t = memory.getVirtualMemory().getSwapTotal();
		// A machine without swap gives 0 instead of dividing by zero.
		return t <= 0 ? 0f : memory.getVirtualMemory().getSwapUsed() * 100f / t;
	}

	public long procMemRss(int pid) {
		OSProcess p = os.getProcess(pid);
		// 0 when the process cannot be found.
		return p == null ? 0 : p.getResidentSetSize();
	}
}
