package valvadex.agent.asm;

import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.MethodVisitor;

/**
 * The methods of hook_custom_leak_close_patterns close a resource a custom-leak open method opened.
 */
public class CustomLeakCloseASM extends MethodASM {
	public CustomLeakCloseASM() {
		super(ConfHook.hook_custom_leak_close_patterns);
	}

	protected MethodVisitor rewrite(int access, String desc, MethodVisitor mv, String name) {
		// -1 pairs with the +1 that CustomLeakOpenASM passes to the same leak(int).
		return HookCV.entry(mv, TraceMV.TX_HOOK, "leak", "(I)V", -1);
	}
}
