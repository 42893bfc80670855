package valvadex.agent.asm;

import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.MethodVisitor;

/**
 * The methods of hook_custom_leak_open_patterns open a resource the transaction must close.
 */
public class CustomLeakOpenASM extends MethodASM {
	public CustomLeakOpenASM() {
		super(ConfHook.hook_custom_leak_open_patterns);
	}

	protected MethodVisitor rewrite(int access, String desc, MethodVisitor mv, String name) {
		// +1 at each entry; the close hook's entry passes -1 to leak(int).
		return HookCV.entry(mv, TraceMV.TX_HOOK, "leak", "(I)V", 1);
	}
}
