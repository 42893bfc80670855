package valvadex.perfx.java;

import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.agent.conf.ConfPerfX;
import valvadex.lang.pack.TagCountPack;
import valvadex.util.IPUtil;
import valvadex.util.SysJMX;
import valvadex.util.ThreadUtil;

/**
 * Daemon thread that runs the Java PerfX actions once per perfx_java_interval while they are on.
 */
public class PerfXJava extends Thread {
	/**
	 * Set only inside the synchronized getInstance.
	 */
	private static PerfXJava instance;

	/**
	 * Synchronized so that only one thread is ever created and started, even when callers race.
	 */
	public static synchronized PerfXJava getInstance() {
		if (instance == null) {
			instance = new PerfXJava();
			instance.setName("ValvaDex-PerfXJava");
			// A daemon thread, so it does not keep the JVM alive.
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	public String host = IPUtil.toString(SecurityMaster.getInstance().IP);
	IAction[] actions = { new PerfXGCAction(), new PerfXMemAction() };
	PerfXOperatingSystemAction os = new PerfXOperatingSystemAction();
	/**
	 * Time of the last run. Starting at 0 lets the first eligible second run at once.
	 */
	long last;

	public void run() {
		while (true) {
			// Wakes every second and lets process decide, so changes to the switches or the
			// interval apply within a second.
			ThreadUtil.sleep(1000);
			try {
				process(System.currentTimeMillis());
			} catch (Throwable t) {
				Logger.println("PX001", 10, t);
			}
		}
	}

	// True when the actions ran: the switches are on and an interval has passed since the last run.
	boolean process(long now) {
		if (!ConfPerfX.perfx_enabled || !ConfPerfX.perfx_java_enabled || now - last < ConfPerfX.perfx_java_interval)
			return false;
		last = now;
		// The address may be unset at start, so the placeholder is replaced once it is known.
		if ("0.0.0.0".equals(host))
			host = IPUtil.toString(SecurityMaster.getInstance().IP);
		for (IAction a : actions)
			a.process();
		// os runs after the array actions on every run.
		os.process();
		return true;
	}

	/**
	 * Calls getInstance, so using this starts the Java thread if it is not running yet.
	 */
	public static void setTagAgentInfo(TagCountPack p) {
		p.putTag("oname", SecurityMaster.getInstance().ONAME);
		p.putTag("host_ip", getInstance().host);
		p.putTag("pid", SysJMX.getProcessPID());
	}
}
