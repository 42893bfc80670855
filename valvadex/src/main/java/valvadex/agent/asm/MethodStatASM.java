package valvadex.agent.asm;

import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.MethodVisitor;

/**
 * Each call of the methods of hook_method_stat_patterns is timed and recorded as a finished method.
 */
public class MethodStatASM extends MethodASM {
	public MethodStatASM() {
		super(ConfHook.hook_method_stat_patterns);
	}

	protected MethodVisitor rewrite(int access, String desc, MethodVisitor mv, String name) {
		// TxHook.begin and TxHook.stat bracket the call, so the time covers the whole body,
		// including thrown exits.
		return TraceMV.method(access, desc, mv, name, TraceMV.TX_HOOK, "begin", "Ljava/lang/Object;", "stat");
	}
}
