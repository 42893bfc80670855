package valvadex.agent.asm.reactor;

import valvadex.agent.asm.ServiceASM;
import valvadex.agent.conf.ConfHook;

/**
 * The reactor handlers of hook_service_reactor_patterns start transactions as services do.
 */
public class ServiceReactorASM extends ServiceASM {
	public ServiceReactorASM() {
		// Only the pattern list differs from ServiceASM.
		super(ConfHook.hook_service_reactor_patterns);
	}
}
