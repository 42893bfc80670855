/*
 * Rewrites the no-argument start and run methods of a class to carry a transaction across threads.
 * start calls TraceThread.start with the thread before its own code runs. run is wrapped by
 * TraceMV, so TraceThread.run gets the thread at entry and TraceThread.end gets its result at each
 * return or throw.
 */
package valvadex.agent.asm;

import valvadex.agent.trace.TraceThread;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;

/**
 * Thread.start notes the transaction of the starting thread, and Thread.run carries it on as a
 * child transaction of the new thread.
 */
public class ThreadStartCV extends ClassVisitor implements Opcodes {
	private static final String TRACE = Type.getInternalName(TraceThread.class);

	public ThreadStartCV(ClassVisitor cv, String className, boolean unused) {
		super(IASM.API, cv);
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		// Only ()V methods are touched, so run or start with arguments pass through unchanged; a
		// null visitor leaves nothing to wrap.
		if (mv == null || "()V".equals(desc) == false) {
			return mv;
		}
		if ("start".equals(name)) {
			return new MethodVisitor(IASM.API, mv) {
				public void visitCode() {
					super.visitCode();
					mv.visitVarInsn(ALOAD, 0);
					mv.visitMethodInsn(INVOKESTATIC, TRACE, "start", "(Ljava/lang/Thread;)V", false);
				}
			};
		}
		if ("run".equals(name)) {
			return new TraceMV(access, desc, mv, TRACE, "run", "(Ljava/lang/Thread;)Ljava/lang/Object;", "end",
					"(Ljava/lang/Object;Ljava/lang/Throwable;)V") {
				protected void pushStartArgs() {
					mv.visitVarInsn(ALOAD, 0);
				}
			};
		}
		return mv;
	}
}
