/*
 * Reads system CPU, process CPU, memory and swap percentages from the com.sun.management
 * OperatingSystemMXBean. The constructor probes each feature and records availability in flags.
 * cpu and mem can turn those flags back on later.
 */
package valvadex.agent.counter.task.res.util;

import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;

import valvadex.agent.Logger;

public class JmxSunProxy implements JmxProxy {
	/**
	 * True once the cast succeeds; cpu checks the bean itself for null instead of this flag.
	 */
	boolean isSunJmx;
	boolean isSunProcJmx;
	boolean isSunMemJmx;
	boolean isSunSwapJmx;

	int cores = 1;
	com.sun.management.OperatingSystemMXBean bean;

	public JmxSunProxy() {
		try {
			this.bean = (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
			isSunJmx = true;
			cores = bean.getAvailableProcessors();
			try {
				// A negative load means process CPU is unavailable.
				isSunProcJmx = bean.getProcessCpuLoad() >= 0;
			} catch (Exception e) {
				Logger.println("A145", 10, e.getMessage());
			}
			try {
				isSunMemJmx = bean.getTotalPhysicalMemorySize() > 0;
				isSunSwapJmx = bean.getTotalSwapSpaceSize() > 0;
			} catch (Exception e) {
				Logger.println("A146", 10, e.getMessage());
			}

		} catch (Throwable t) {
			Logger.println("A147", 10, t.getMessage());
		}
	}

	public float cpu() {
		if (bean == null)
			return 0f;
		double cpuUsage;
		try {
			cpuUsage = bean.getSystemCpuLoad();
			if (cpuUsage < 0) {
				return 0f;
			}
			// A successful system read re-enables processCpu after it has been disabled by a
			// failure.
			if (isSunProcJmx == false)
				isSunProcJmx = true;
		} catch (Exception e) {
			return 0f;
		}
		return (float) (cpuUsage * 100D);
	}

	public float processCpu() {
		if (isSunProcJmx == false)
			return 0f;
		try {
			return (float) bean.getProcessCpuLoad() * 100f;
		} catch (Exception e) {
			isSunProcJmx = false;
			return 0f;
		}
	}

	public float mem() {
		if (isSunMemJmx == false) {
			// Probes again, but this call still returns 0; a later call uses the real figures once
			// the probe succeeds.
			isSunMemJmx = bean.getTotalPhysicalMemorySize() > 0;
			return 0f;
		}
		try {
			long t = bean.getTotalPhysicalMemorySize();
			long f = bean.getFreePhysicalMemorySize();
			// Example: a total of 16000 and free of 4000 gives 75 percent.
			return (t - f) * 100f / t;
		} catch (Exception e) {
			isSunMemJmx = false;
			return 0f;
		}
	}
	
	/**
	 * Returns bytes in use (total minus free), unlike mem, which returns a percentage.
	 */
	public long memUseTotal() {
		long t = bean.getTotalPhysicalMemorySize();
		long f = bean.getFreePhysicalMemorySize();
		return (t - f);
	}

	public float swap() {
		long t = bean.getTotalSwapSpaceSize();
		long f = bean.getFreeSwapSpaceSize();
		// no swap configured
		if (t <= 0)
			return 0f;
		return (t - f) * 100f / t;
	}

	/**
	 * Prints one memory and one swap reading, each from a new instance.
	 */
	public static void main(String[] args) {
		System.out.println(new JmxSunProxy().mem());

		System.out.println(new JmxSunProxy().swap());
	}
}
