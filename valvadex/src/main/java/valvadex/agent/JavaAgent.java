/*
 * Entry points for loading the agent at JVM startup (premain) or attaching it later (agentmain);
 * both record the Instrumentation, which path was taken and whether redefinition is supported,
 * then boot the agent.
 */
package valvadex.agent;

import java.lang.instrument.Instrumentation;

import valvadex.agent.boot.AgentBoot;

public class JavaAgent {
	public static Instrumentation instrumentation;

	public static void agentmain(String options, Instrumentation instrum) throws Exception {
		// The null check on instrumentation turns any second call into a no-op.
		if (instrum != null && instrumentation == null) {
			AgentBoot.pre_main_start = false;
			instrumentation = instrum;
			AgentBoot.can_redefine = instrum.isRedefineClassesSupported();
			AgentBoot.boot(null);
		}
	}

	public static void premain(String options, Instrumentation instrum) {
		if (instrum != null && instrumentation == null) {
			AgentBoot.pre_main_start = true;
			instrumentation = instrum;
			AgentBoot.can_redefine = instrum.isRedefineClassesSupported();
			AgentBoot.boot(null);
		}
	}
}
