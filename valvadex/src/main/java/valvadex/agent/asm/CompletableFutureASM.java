package valvadex.agent.asm;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.etc.AsyncWrapSubTxASM;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.ClassReader;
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
		// A class the Spring hook rewrote gets no CompletableFuture rewrite; nor does one with no
		// Async call.
		if (s != cv || !enabled || !callsAsync(classDesc.bytes)) {
			return s;
		}
		return new HookCV(cv, (access, name, desc, exceptions, mv) -> new GeneratorAdapter(API, mv, access, name,
				desc) {
			public void visitMethodInsn(int opcode, String owner, String mname, String mdesc, boolean itf) {
				if ("java/util/concurrent/CompletableFuture".equals(owner) && mname.endsWith("Async")) {
					// the arguments are set aside in new locals and put back, each task wrapped
					Type[] args = Type.getArgumentTypes(mdesc);
					int[] locals = new int[args.length];
					// Stored last-first, because the last argument is on top of the stack.
					for (int i = args.length - 1; i >= 0; i--) {
						storeLocal(locals[i] = newLocal(args[i]));
					}
					// Reloaded in order, so the call sees its arguments where it expects them.
					for (int i = 0; i < args.length; i++) {
						loadLocal(locals[i]);
						String t = args[i].getClassName();
						// Only functional arguments are tasks; an Executor or a plain value passes
						// unchanged.
						if (t.startsWith("java.util.function.") || t.equals("java.lang.Runnable")) {
							// The wrapped task takes the argument's place on the stack before the
							// call.
							AsyncWrapSubTxASM.wrap(this, args[i], "", "CompletableFuture." + mname, "wrap");
						}
					}
				}
				// Every call, rewritten or not, still reaches the original method.
				super.visitMethodInsn(opcode, owner, mname, mdesc, itf);
			}
		});
	}

	/**
	 * True when the class's constant pool holds a method ref to a CompletableFuture *Async method:
	 * the other classes are left as they are.
	 */
	private static boolean callsAsync(byte[] b) {
		ClassReader cr = new ClassReader(b);
		// One buffer sized for the longest string in the pool, reused by every read.
		char[] buf = new char[cr.getMaxStringLength()];
		// Pool entries start at 1; entry 0 is unused.
		for (int i = 1; i < cr.getItemCount(); i++) {
			// getItem gives 0 for the second slot of a long or double, which fills two entries.
			int o = cr.getItem(i);
			// tag 10, CONSTANT_Methodref: the class, then the name and type
			if (o > 0 && cr.readByte(o - 1) == 10 && "java/util/concurrent/CompletableFuture".equals(cr.readClass(o, buf))
					&& cr.readUTF8(cr.getItem(cr.readUnsignedShort(o + 2)), buf).endsWith("Async")) {
				return true;
			}
		}
		return false;
	}
}
