package valvadex.agent.asm;

import valvadex.agent.api.trace.TxHook;
import valvadex.agent.api.trace.TxMethod;
import valvadex.agent.api.trace.TxMethodCtx;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.trace.TraceContext;
import valvadex.org.objectweb.asm.Label;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.commons.LocalVariablesSorter;
import valvadex.util.HashUtil;

/**
 * The shared start-and-end rewrite: owner.start(...) runs at the method's entry and its result is
 * kept in a new local; owner.end(result, null) runs before every return, and on a throw
 * owner.end(result, thrown) runs and the same exception is rethrown. Subclasses push the start
 * call's arguments.
 */
public class TraceMV extends LocalVariablesSorter implements Opcodes {
	private final String owner, start, startDesc, end, endDesc;
	private final Label begin = new Label();
	/**
	 * -1 until visitCode allocates the slot for the start result.
	 */
	private int local = -1;

	public TraceMV(int access, String desc, MethodVisitor mv, String owner, String start, String startDesc,
			String end, String endDesc) {
		super(IASM.API, access, desc, mv);
		this.owner = owner;
		this.start = start;
		this.startDesc = startDesc;
		this.end = end;
		this.endDesc = endDesc;
	}

	/**
	 * Pushes exactly the arguments startDesc declares. A mismatch gives a class that fails
	 * verification.
	 */
	protected void pushStartArgs() {
	}

	/**
	 * Pushes the end call's arguments that come before the start result: at a return with the
	 * return value on the stack, else on a throw.
	 */
	protected void pushEndArgs(boolean atReturn) {
	}

	/**
	 * The HTTP entry rewrite: owner.start(request, response) with the method's first two
	 * arguments, and owner.endHttpService.
	 */
	public static TraceMV http(int access, String desc, MethodVisitor mv, String owner, String start) {
		return new TraceMV(access, desc, mv, owner, start, "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;",
				"endHttpService", "(Ljava/lang/Object;Ljava/lang/Throwable;)V") {
			protected void pushStartArgs() {
				// Local 0 is this, so locals 1 and 2 are the first two arguments. Only instance
				// methods whose first two parameters are references fit.
				mv.visitVarInsn(ALOAD, 1);
				mv.visitVarInsn(ALOAD, 2);
			}
		};
	}

	/**
	 * The named-transaction rewrite: TxTrace.startTx(name) and TxTrace.endTx.
	 */
	public static TraceMV service(int access, String desc, MethodVisitor mv, final String name) {
		return new TraceMV(access, desc, mv, TX_TRACE, "startTx", "(Ljava/lang/String;)" + TRACE_CONTEXT, "endTx",
				"(" + TRACE_CONTEXT + "Ljava/lang/Throwable;)V") {
			protected void pushStartArgs() {
				mv.visitLdcInsn(name);
			}
		};
	}

	/**
	 * The method-step rewrite: TxMethod.start(hash, name) and TxMethod.end.
	 */
	public static TraceMV method(int access, String desc, MethodVisitor mv, final String name) {
		return method(access, desc, mv, name, TX_METHOD, "start", TX_METHOD_CTX, "end");
	}

	/**
	 * The same with other entry points: owner.start(hash, name) returns ret, owner.end(ret, thrown).
	 */
	public static TraceMV method(int access, String desc, MethodVisitor mv, final String name, String owner,
			String start, String ret, String end) {
		return new TraceMV(access, desc, mv, owner, start, "(ILjava/lang/String;)" + ret, end,
				"(" + ret + "Ljava/lang/Throwable;)V") {
			protected void pushStartArgs() {
				// The hash is computed once at rewrite time and pushed as a constant, next to the
				// name.
				AsmUtil.PUSH(mv, HashUtil.hash(name));
				mv.visitLdcInsn(name);
			}
		};
	}

	static final String TX_TRACE = Type.getInternalName(TxTrace.class);
	static final String TX_METHOD = Type.getInternalName(TxMethod.class);
	static final String TRACE_CONTEXT = Type.getDescriptor(TraceContext.class);
	static final String TX_METHOD_CTX = Type.getDescriptor(TxMethodCtx.class);
	static final String TX_HOOK = Type.getInternalName(TxHook.class);

	@Override
	public void visitCode() {
		mv.visitCode();
		pushStartArgs();
		mv.visitMethodInsn(INVOKESTATIC, owner, start, startDesc, false);
		// Stored with ASTORE, so startDesc must return a reference; every descriptor built here
		// does.
		local = newLocal(Type.getReturnType(startDesc));
		// The store goes to mv directly, because newLocal's index is already final. Routing it
		// through this sorter would remap it.
		mv.visitVarInsn(ASTORE, local);
		// The protected range starts after the store. An exception thrown by start itself is
		// therefore not sent to end, and the handler never reads an unset local.
		mv.visitLabel(begin);
	}

	@Override
	public void visitInsn(int opcode) {
		// IRETURN through RETURN are contiguous opcodes, so this covers every return of any type.
		if (opcode >= IRETURN && opcode <= RETURN) {
			pushEndArgs(true);
			mv.visitVarInsn(ALOAD, local);
			mv.visitInsn(ACONST_NULL);
			mv.visitMethodInsn(INVOKESTATIC, owner, end, endDesc, false);
		}
		mv.visitInsn(opcode);
	}

	@Override
	public void visitMaxs(int maxStack, int maxLocals) {
		Label handler = new Label();
		mv.visitTryCatchBlock(begin, handler, handler, null);
		mv.visitLabel(handler);
		// One copy of the exception is kept for ATHROW; the other is stored and passed to end.
		mv.visitInsn(DUP);
		int err = newLocal(Type.getType(Throwable.class));
		mv.visitVarInsn(ASTORE, err);
		pushEndArgs(false);
		mv.visitVarInsn(ALOAD, local);
		mv.visitVarInsn(ALOAD, err);
		mv.visitMethodInsn(INVOKESTATIC, owner, end, endDesc, false);
		mv.visitInsn(ATHROW);
		// Headroom: in the SqlMV handler the stack holds the exception, the null returned value,
		// the start result and the stored exception, which is 4 slots.
		mv.visitMaxs(maxStack + 4, maxLocals + 2);
	}
}
