package valvadex.agent.asm;

import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.MethodVisitor;

/**
 * The call stack at the methods of hook_method_debug_patterns is written to the agent log.
 */
public class DebugMethodASM extends MethodASM {
	public DebugMethodASM() {
		super(ConfHook.hook_method_debug_patterns);
	}

	protected MethodVisitor rewrite(int access, String desc, MethodVisitor mv, String name) {
		// Only the hooked method's bare name goes along, without its class.
		return HookCV.entry(mv, TraceMV.TX_HOOK, "debug", "(Ljava/lang/String;)V", name);
	}
}
