package valvadex.agent.asm;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.etc.AsyncWrapSubTxASM;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.commons.GeneratorAdapter;

/**
 * With hook_completable_future_enabled, the tasks a class hands to CompletableFuture's *Async
 * methods are wrapped where it calls them (CompletableFuture itself is a boot class), so they run
 * as child transactions. With hook_spring_async_enabled, so do Spring's @Async tasks, which
 * AsyncExecutionAspectSupport.doSubmit hands to an executor.
 */
public class CompletableFutureASM extends IASM {
	private final boolean enabled = ConfHook.hook_completable_future_enabled;
	private final IASM spring = new AsyncWrapSubTxASM("Ljava/util/concurrent/Callable;",
			ConfHook.hook_spring_async_enabled
					? "org.springframework.aop.interceptor.AsyncExecutionAspectSupport.doSubmit" : "",
			"call", "spring");

	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		ClassVisitor s = spring.transform(cv, className, classDesc);
		if (s != cv || !enabled) {
			return s;
		}
		return new HookCV(cv, (access, name, desc, exceptions, mv) -> new GeneratorAdapter(API, mv, access, name,
				desc) {
			public void visitMethodInsn(int opcode, String owner, String mname, String mdesc, boolean itf) {
				if ("java/util/concurrent/CompletableFuture".equals(owner) && mname.endsWith("Async")) {
					// the arguments are set aside in new locals and put back, each task wrapped
					Type[] args = Type.getArgumentTypes(mdesc);
					int[] locals = new int[args.length];
					for (int i = args.length - 1; i >= 0; i--) {
						storeLocal(locals[i] = newLocal(args[i]));
					}
					for (int i = 0; i < args.length; i++) {
						loadLocal(locals[i]);
						String t = args[i].getClassName();
						if (t.startsWith("java.util.function.") || t.equals("java.lang.Runnable")) {
							AsyncWrapSubTxASM.wrap(this, args[i], "", "CompletableFuture." + mname, "wrap");
						}
					}
				}
				super.visitMethodInsn(opcode, owner, mname, mdesc, itf);
			}
		});
	}
}
