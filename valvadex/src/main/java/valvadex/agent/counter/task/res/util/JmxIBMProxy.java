/*
 * Gives CPU and memory readings through the standard OperatingSystemMXBean. It looks up the total
 * and free physical memory getters by reflection on the bean's runtime class. When a read fails,
 * the matching flag turns off and that reading is 0 from then on. processCpu and swap always
 * return 0.
 */
package valvadex.agent.counter.task.res.util;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.Method;

import valvadex.agent.Logger;
import valvadex.util.CastUtil;

public class JmxIBMProxy implements JmxProxy {
	/**
	 * Set once the bean is obtained; cpu turns it off after the first failure.
	 */
	boolean isOk;
	boolean isMemOk;
	Method getTotalPhysicalMemory;
	Method getFreePhysicalMemorySize;

	int cores = 1;
	OperatingSystemMXBean bean;

	public JmxIBMProxy() {
		try {
			this.bean = ManagementFactory.getOperatingSystemMXBean();

			isOk = true;
			cores = bean.getAvailableProcessors();

			try {
				getTotalPhysicalMemory = bean.getClass().getMethod("getTotalPhysicalMemory");
				getFreePhysicalMemorySize = bean.getClass().getMethod("getFreePhysicalMemorySize");
				// Reached only when both getters are found; otherwise isMemOk stays false and mem
				// always returns 0.
				isMemOk = true;
				Logger.println("A149", 10, "PerfSysIBM initialized");
			} catch (Throwable e) {
				Logger.println("A148", 10, "PerfSysIBM init error", e);
				getTotalPhysicalMemory = null;
				getFreePhysicalMemorySize = null;
			}

		} catch (Throwable t) {
			Logger.info("I112", "PerfSysIBM " + t.getMessage());
		}
	}

	public float cpu() {
		if (isOk == false)
			return 0f;
		try {
			// The load average is returned as reported, not converted to a percentage.
			return (float) bean.getSystemLoadAverage();
		} catch (Exception e) {
			isOk = false;
		}
		return 0f;
	}

	public float processCpu() {
		return 0f;
	}

	public float mem() {
		if (isMemOk == false)
			return 0f;

		try {
			long t = CastUtil.clong(getTotalPhysicalMemory.invoke(bean, (Object[]) null));
			// A zero total disables memory readings from then on and prevents dividing by zero.
			if (t == 0) {
				isMemOk = false;
				return 0f;
			}
			long f = CastUtil.clong(getFreePhysicalMemorySize.invoke(bean, (Object[]) null));
			// Example: a total of 8000 and free of 2000 gives (8000-2000)*100/8000 = 75 percent.
			return (t - f) * 100f / t;
		} catch (Exception e) {
			isMemOk = false;
			return 0f;
		}
	}
	
	/**
	 * Returns the total physical memory, or -1 on any failure, including when the reflective
	 * getters were never found.
	 */
	public long memUseTotal() {
		try {
			return CastUtil.clong(getTotalPhysicalMemory.invoke(bean, (Object[]) null));
		} catch (Exception e) {
			return -1;
		}
	}

	public float swap() {
		return 0f;
	}

}
