package valvadex.agent.asm;

import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.MethodVisitor;

/**
 * An exception leaving the methods of hook_method_error_patterns is recorded on the transaction.
 */
public class MethodErrorASM extends MethodASM {
	/**
	 * Patterns come straight from hook_method_error_patterns; hook_methods_enabled is not
	 * consulted.
	 */
	public MethodErrorASM() {
		super(ConfHook.hook_method_error_patterns);
	}

	/**
	 * TxHook.begin(hash, name) opens it and TxHook.error(ctx, thrown) runs at every exit, with a
	 * null throwable on a normal return.
	 */
	protected MethodVisitor rewrite(int access, String desc, MethodVisitor mv, String name) {
		return TraceMV.method(access, desc, mv, name, TraceMV.TX_HOOK, "begin", "Ljava/lang/Object;", "error");
	}
}
