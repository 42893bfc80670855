/*
 * Rewrites a method so that it calls TxMethod.startComponent on entry and keeps the returned
 * TxMethodCtx in a new local. It then calls TxMethod.endComponent before every normal return and,
 * through a catch-all handler, on any throw that leaves the method.
 */
package valvadex.agent.asm;

import valvadex.agent.api.trace.TxMethod;
import valvadex.agent.api.trace.TxMethodCtx;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.org.objectweb.asm.Label;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.commons.LocalVariablesSorter;

class MethodComponentMV extends LocalVariablesSorter implements Opcodes {

	private static final String TRACE_CLASS = TxMethod.class.getName().replace('.', '/');
	private static final String START_METHOD = "startComponent";
	private static final String START_SIGNATURE = "(ILjava/lang/String;)" + Type.getDescriptor(TxMethodCtx.class);
	private static final String END_METHOD = "endComponent";
	private static final String END_SIGNATURE = "(" + Type.getDescriptor(TxMethodCtx.class) + "Ljava/lang/Throwable;)V";

	private final int compHash;
	private final String compName;
	private final Label startFinally = new Label();

	private int statIdx = -1;
	
	public MethodComponentMV(int access, String desc, MethodVisitor mv, int compHash, String compName) {
		super(IASM.API, access, desc, mv);
		this.compName = compName;
		this.compHash = compHash;
	}

	@Override
	public void visitCode() {
		AsmUtil.PUSH(this.mv, compHash);
		mv.visitLdcInsn(compName);
		mv.visitMethodInsn(INVOKESTATIC, TRACE_CLASS, START_METHOD, START_SIGNATURE, false);
		statIdx = this.newLocal(Type.getType(TxMethodCtx.class));
		mv.visitVarInsn(ASTORE, statIdx);
		// The protected range starts after the local is stored, so the handler always finds
		// statIdx holding the startComponent result.
		mv.visitLabel(this.startFinally);
		mv.visitCode();
	}

	@Override
	public void visitInsn(int opcode) {
		// IRETURN through RETURN are the six return opcodes for int, long, float, double,
		// reference and void. ATHROW is outside the range and is covered by the handler added in
		// visitMaxs.
		if (opcode >= Opcodes.IRETURN && opcode <= Opcodes.RETURN) {
			if (statIdx >= 0) {
				mv.visitVarInsn(ALOAD, statIdx);
				mv.visitInsn(ACONST_NULL);
				mv.visitMethodInsn(INVOKESTATIC, TRACE_CLASS, END_METHOD, END_SIGNATURE, false);
			}
		}
		mv.visitInsn(opcode);

	}

	@Override
	public void visitMaxs(int maxStack, int maxLocals) {
		Label endFinally = new Label();
		// A null type makes the handler catch every throwable raised between startFinally and the
		// handler itself, which spans the whole original body.
		mv.visitTryCatchBlock(startFinally, endFinally, endFinally, null);
		mv.visitLabel(endFinally);
		// The thrown object is duplicated so one copy goes to endComponent as its error and the
		// other stays on the stack for the rethrow.
		mv.visitInsn(DUP);
		int errIdx = this.newLocal(Type.getType(Throwable.class));
		mv.visitVarInsn(ASTORE, errIdx);
		mv.visitVarInsn(ALOAD, statIdx);
		mv.visitVarInsn(ALOAD, errIdx);
		mv.visitMethodInsn(INVOKESTATIC, TRACE_CLASS, END_METHOD, END_SIGNATURE, false);
		mv.visitInsn(ATHROW);
		mv.visitMaxs(maxStack + 8, maxLocals + 2);
	}
	
}
