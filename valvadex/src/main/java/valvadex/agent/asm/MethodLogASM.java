package valvadex.agent.asm;

import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.MethodVisitor;

/**
 * Each call of the methods of hook_method_log_patterns is written to the agent log.
 */
public class MethodLogASM extends MethodASM {
	public MethodLogASM() {
		super(ConfHook.hook_method_log_patterns);
	}

	/**
	 * Only an entry call is injected. The method's returns and exceptions are left as they are.
	 */
	protected MethodVisitor rewrite(int access, String desc, MethodVisitor mv, String name) {
		return HookCV.entry(mv, TraceMV.TX_HOOK, "log", "(Ljava/lang/String;)V", name);
	}
}
