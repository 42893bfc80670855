/*
 * Fills a counter pack with host CPU, disk, memory, swap and process figures from the proxy made
 * by OshiFactory. It also raises CPU and disk alerts and can send an extra network pack and load
 * plugins. process runs doProcess first, because the thread-dump check reads the p.cpu that
 * doProcess sets. The network and plugin steps then run whatever doProcess did. Process CPU comes
 * either from the proxy or from /proc/<pid>/stat. The /proc path keeps its previous sample in
 * static fields between calls.
 */
package valvadex.agent.counter.task.res;

import java.io.File;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfSysMon;
import valvadex.agent.counter.ICounterTask;
import valvadex.agent.counter.meter.ThreadDump;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.open.OpenMxEng;
import valvadex.agent.proxy.IOshi;
import valvadex.agent.proxy.OshiFactory;
import valvadex.agent.trace.Alert;
import valvadex.lang.pack.CounterPack1;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.value.MapValue;
import valvadex.oshi.Cpu;
import valvadex.util.DeferredRun;
import valvadex.util.FileUtil;
import valvadex.util.StringUtil;

public class SystemOshiTask implements ICounterTask {
	/**
	 * If the factory gives null, doProcess leaves the pack unfilled.
	 */
	private IOshi oshi;

	public SystemOshiTask() {
		this.oshi = OshiFactory.create();
	}

	/**
	 * Disk usage for the configured path is wrapped in DeferredRun, with the configured interval
	 * and 0.0f as its starting value.
	 */
	private DeferredRun<Float> disk = new DeferredRun<Float>(new DeferredRun.Exec<Float>() {
		public Float call() {
			return oshi.disk(ConfSysMon.oshi_disk_path);
		}
	}, ConfSysMon.oshi_disk_interval, 0.0f);



	/**
	 * An exception in doProcess is printed and swallowed, so the thread-dump, network and plugin
	 * steps still run.
	 */
	public void process(CounterPack1 p) {
		try {
			doProcess(p);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Configure conf = Configure.getInstance();
		if (conf.thread_dump_enabled && conf.thread_dump_cpu > 0) {
			if (p.cpu > conf.thread_dump_cpu) {
				ThreadDump.trigger();
			}
		}

		if (ConfSysMon.oshi_network_enabled) {
			try {
				// The network pack takes the counter pack's time so both packs carry the same
				// timestamp.
				TagCountPack p2 = oshi.network();
				if (p2 != null) {
					p2.time = p.time;
					DataPackSender.send(p2);
				}
			} catch (Throwable t) {
				if (err-- > 0) {
					Logger.println(t.toString(), t);
				}
			}
		}
		if (ConfSysMon.oshi_plugin_enabled) {
			try {
				oshi.loadPlugin();
			} catch (Throwable t) {
				if (err-- > 0) {
					Logger.println(t.toString(), t);
				}
			}
		}

	}

	/**
	 * Logging budget shared by the network and plugin branches: the first 20 throwables are
	 * logged, later ones silently.
	 */
	static int err = 20;

	/**
	 * Start time of the current stretch of CPU at or above the event threshold; 0 when no such
	 * stretch is running.
	 */
	private long last_over_start;

	private void doProcess(CounterPack1 p) {
		if (oshi == null) {
			return;
		}

		long now = System.currentTimeMillis();
		Cpu vc = oshi.getCpu();

		if (vc != null) {
			// Only the total is scaled by the correction factor; the sys, user, wait, steal and
			// irq parts are copied as reported.
			p.cpu = vc.total * ConfSysMon.correction_factor_cpu;
			p.cpu_sys = vc.sys;
			p.cpu_usr = vc.user;
			p.cpu_wait = vc.wait;
			p.cpu_steal = vc.stolen;
			p.cpu_irq = vc.irq;
		}

		if (ConfSysMon.cpu_event_enabled) {
			if (p.cpu >= ConfSysMon.cpu_event_percent) {
				if (last_over_start == 0)
					last_over_start = now;
			} else {
				last_over_start = 0;
			}
			// Example with a 90 percent threshold and 60000 ms duration: CPU reaches 95 at t=0,
			// which sets the start, and stays high, so the alert fires on the first call at
			// t≥60000. The reset means another full stretch is needed before the next alert, and
			// any drop below 90 restarts the wait.
			if (last_over_start > 0 && (now - last_over_start) >= ConfSysMon.cpu_event_duration) {
				Alert.cpuRate(p.cpu);
				last_over_start = 0;
			}
		}

		int pid = oshi.pid();
		if (ConfSysMon.oshi_proc_cpu_from_sysfile) {
			p.cpu_proc = getProcCpu(pid);
		} else {
			p.cpu_proc = oshi.procCpu(pid);
		}


		if (ConfSysMon.oshi_disk_enabled) {
			// The interval is re-read on every call so configuration changes take effect.
			disk.setInterval(ConfSysMon.oshi_disk_interval);
			p.disk = disk.call();
		}

		if (ConfSysMon.disk_event_enabled) {
			// Unlike CPU, the disk alert has no duration and is raised on every call while usage
			// is at or above the threshold.
			if (p.disk >= ConfSysMon.disk_event_percent) {
				Alert.diskRate(p.disk);
			}
		}

		p.mem = oshi.mem();
		p.swap = oshi.swap();

		if (ConfSysMon.oshi_proc_mem_enabled) {

			long rss = oshi.procMemRss(pid);

			// A new map replaces any extra values already on the pack.
			p.extra = new MapValue();
			p.extra.put("proc_mem_rss", rss);

			OpenMxEng.process_memory_bytes = rss;
		}
	}

	/**
	 * Previous cumulative ticks and sample time for getProcCpu; being static, they are shared by
	 * all instances.
	 */
	static long lastProcCpuTime = 0;
	static long lastTime = 0;
	private static final double millistime = 1000D;

	/**
	 * Reads /proc/<pid>/stat and returns process CPU percent per core since the previous call. It
	 * returns 0 on the first call, when the file is missing or unreadable, or when parsing fails.
	 */
	static float getProcCpu(int pid) {
		int ncpu;
		long totCpuTime, oldCpuTime, scClkTck;
		double timediff;

		try {
			ncpu = Runtime.getRuntime().availableProcessors();
	    	long now = System.currentTimeMillis();
	        File file = new File("/proc/" + pid + "/stat");
	        if (file.exists() == false) {
				return 0.0f;
	        }
	        byte[] b = FileUtil.readAll(file);
	        if (b == null) {
	        	return 0.0f;
	        }
	        String s = new String(b);
			String[] words = StringUtil.tokenizer(s, " ");
			// Zero-based tokens 13 to 16 are utime, stime, cutime and cstime in clock ticks,
			// following the Linux /proc stat layout.
			long uCpuTime = Long.parseLong(words[13]);
			long sCpuTime = Long.parseLong(words[14]);

			uCpuTime += Long.parseLong(words[15]);// cutime
			sCpuTime += Long.parseLong(words[16]);// cstime
			totCpuTime = uCpuTime + sCpuTime;
			oldCpuTime = lastProcCpuTime;
			scClkTck = 100; // getconf CLK_TCK
			// The state fields are updated only after parsing succeeds, so a parse failure leaves
			// the previous sample in place.
			timediff = now - lastTime;
			lastTime = now;
			lastProcCpuTime = totCpuTime;

			if (oldCpuTime > 0 && timediff > 0) {
				// Example with 4 cores: 200 more ticks over 2000 ms gives
				// 100*200/100/(2000/1000)/4 = 25 percent.
				return (float)(100D * ((totCpuTime - oldCpuTime)) / scClkTck / (timediff / millistime)) / ncpu;
			} else {
				// first time
				return 0;
			}
		} catch (Exception e) {
			Logger.println("OSHI"," procCpu from Linux /proc: " + e);
		}
		return 0f;
	}

}
