/*
 * Reads every attribute of the java.lang:type=OperatingSystem MBean from the platform MBean server
 * and sends them in a java_os pack (v1), a javax_os pack (v2), or both. The server, object name
 * and attribute list are looked up lazily on first use. They are then kept in fields shared by
 * both variants, so later cycles reuse them. Nothing runs on an IBM JVM or on Windows, and each
 * variant logs its own failures.
 */
package valvadex.perfx.java;

import java.lang.management.ManagementFactory;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.TagCountPack;
import valvadex.perfx.plugin.PerfXUtil;
import valvadex.util.DateUtil;
import valvadex.util.SystemUtil;

public class PerfXOperatingSystemAction {
	public MBeanServer mserver;
	ObjectName obj;
	long last_checked = 0;
	MBeanAttributeInfo[] attrs;
	Configure conf = Configure.getInstance();

	public void process() {
		if (SystemUtil.IS_JAVA_IBM || SystemUtil.IS_WINDOWS)
			return;
		if (conf.tagcount_subset_v1_enabled)
			v1();
		if (conf.tagcount_subset_v2_enabled)
			v2();
	}

	private void v1() {
		try {
			if (mserver == null)
				mserver = ManagementFactory.getPlatformMBeanServer();
			if (obj == null)
				obj = new ObjectName("java.lang:type=OperatingSystem");
			if (obj == null)
				return;
			TagCountPack p = new TagCountPack();
			p.time = DateUtil.currentTime() / 1000 * 1000;
			p.category = "java_os";
			PerfXJava.setTagAgentInfo(p);

			// The attribute list is cached after the first successful lookup. If getMBeanInfo
			// throws, attrs stays null and the lookup is retried on the next call.
			if (attrs == null)
				attrs = mserver.getMBeanInfo(obj).getAttributes();
			for (MBeanAttributeInfo m : attrs) {
				String name = m.getName();
				// Any attribute read that throws abandons the whole pack for this cycle, because
				// the catch sits outside the loop.
				Object value = mserver.getAttribute(obj, name);
				PerfXUtil.setAttr(p, name, value);
			}
			DataPackSender.send(p);
		} catch (Throwable e) {
			Logger.println(e.toString());
		}
	}

	private void v2() {
		try {
			if (mserver == null)
				mserver = ManagementFactory.getPlatformMBeanServer();
			if (obj == null)
				obj = new ObjectName("java.lang:type=OperatingSystem");
			if (obj == null)
				return;
			TagCountPack p = new TagCountPack();
			p.time = DateUtil.currentTime() / 1000 * 1000;
			p.category = "javax_os";
			p.tags.put("!rectype", 1);
			PerfXJava.setTagAgentInfo(p);

			// Shares the attrs cache with v1, so whichever variant runs first fills it.
			if (attrs == null)
				attrs = mserver.getMBeanInfo(obj).getAttributes();
			for (MBeanAttributeInfo m : attrs) {
				String name = m.getName();
				Object value = mserver.getAttribute(obj, name);
				PerfXUtil.setAttr(p, name, value);
			}
			DataPackSender.send(p);
		} catch (Exception e) {
			Logger.println(e.toString());
		}
	}

}
