/*
 * Starts the agent once per JVM: boot runs under a lock and a flag, then brings up configuration
 * and logging, the security identity, the weaving plug-ins and the class transformer, retransforms
 * classes already loaded, and finally the network, data and timing services. A throw at any step
 * is logged and ends the boot there, so later services stay unstarted; the flag stays set, so boot
 * is never retried.
 */
package valvadex.agent.boot;

import java.lang.instrument.Instrumentation;
import java.net.InetAddress;

import valvadex.Version;
import valvadex.agent.AgentTransformer;
import valvadex.agent.Configure;
import valvadex.agent.JavaAgent;
import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.agent.asm.weaving.WeaveMain;
import valvadex.agent.counter.CountCollector;
import valvadex.agent.counter.task.AgentInfo;
import valvadex.agent.counter.task.res.SystemOshiTask;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.net.TcpRequestMgr;
import valvadex.agent.net.TcpSession;
import valvadex.agent.stat.TimingSender;
import valvadex.agent.util.AsyncRunner;
import valvadex.lang.pack.ParamPack;
import valvadex.util.SysJMX;

/**
 * The start: creates the agent's services and sets them going, once, whichever entry point of
 * JavaAgent comes first.
 */
public class AgentBoot {
	/**
	 * True when started through premain; it decides which already loaded classes retransformLoaded
	 * takes.
	 */
	public static boolean pre_main_start;
	public static boolean can_redefine;
	private static boolean booted;

	public static synchronized void boot(String args) {
		if (booted) {
			return;
		}
		booted = true;
		try {
			Configure.getInstance();
			Logger.start();
			Logger.println("BOOT", "ValvaDex " + Version.getFullVersion() + (pre_main_start ? " premain" : " agentmain")
					+ " home=" + System.getProperty("valvadex.home", "."));
			Instrumentation inst = JavaAgent.instrumentation;
			// The jar's Boot-Class-Path puts the agent on the bootstrap search before this class
			// loads, so rewritten boot classes can call it; renamed, the jar is not found there.
			if (JavaAgent.class.getClassLoader() != null) {
				Logger.println("BOOT", "the agent jar must keep its name valvadex.agent.jar to trace boot classes");
			}
			SecurityMaster secu = SecurityMaster.getInstance();
			secu.init();
			// Resolving the local host can throw, which ends boot here, before the transformer is
			// added.
			secu.decideAgentOnameOid(InetAddress.getLocalHost().getHostAddress(), 0);

			// Plug-ins load before the transformer is registered, so no class is transformed
			// before they are ready.
			WeaveMain.load();
			AgentTransformer transformer = AgentTransformer.getInstance();
			// The transformer is registered as retransform-capable only when the JVM supports it;
			// without that support, retransformLoaded returns at once.
			inst.addTransformer(transformer, inst.isRetransformClassesSupported());
			AsyncRunner.getInstance();
			// This runs after registration, since a retransformed class passes only through
			// transformers already added.
			retransformLoaded(inst, transformer);

			TcpSession.getInstance();
			TcpRequestMgr.getInstance();
			DataTextAgent.getInstance();
			AgentInfo.info = bootInfo(secu);
			CountCollector.getInstance().customTask = new SystemOshiTask();
			TimingSender.startInstance();
			Logger.println("BOOT", "ValvaDex agent started oname=" + secu.ONAME + " oid=" + secu.OID);
		} catch (Throwable t) {
			Logger.println("BOOT", "ValvaDex agent boot failed", t);
		}
	}

	/**
	 * Classes loaded before the transformer came: the boot classes it defers at premain, and
	 * every application class when attached at run time.
	 */
	private static void retransformLoaded(Instrumentation inst, AgentTransformer transformer) {
		if (inst.isRetransformClassesSupported() == false) {
			return;
		}
		for (Class<?> c : inst.getAllLoadedClasses()) {
			String name = c.getName().replace('.', '/');
			boolean boot = c.getClassLoader() == null;
			// Boot classes are taken at both entry points; application classes are taken only when
			// the agent was attached, each unless ignoreInstrument says to skip it.
			if (inst.isModifiableClass(c) && (boot ? transformer.ignoreInstrument(name, true) == false
					: pre_main_start == false && transformer.ignoreInstrument(name, false) == false)) {
				try {
					inst.retransformClasses(c);
				} catch (Throwable t) {
					// A class that fails is logged and the rest go on.
					Logger.println("BOOT", 10, "retransform " + name + " " + t);
				}
			}
		}
	}

	private static ParamPack bootInfo(SecurityMaster secu) {
		ParamPack p = new ParamPack();
		p.id = "boot";
		p.map.put("oname", secu.ONAME);
		p.map.put("pid", SysJMX.getProcessPID());
		p.map.put("starttime", SysJMX.getStartTime());
		p.map.put("version", Version.getFullVersion());
		p.map.put("java.version", System.getProperty("java.version"));
		p.map.put("os.name", System.getProperty("os.name"));
		// String.valueOf stores the text null when the property is absent.
		p.map.put("cmd", String.valueOf(System.getProperty("sun.java.command")));
		return p;
	}
}
