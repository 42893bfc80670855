package valvadex.agent.asm;

import valvadex.agent.trace.sql.TraceSQL;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.commons.GeneratorAdapter;
import valvadex.org.objectweb.asm.commons.Method;

/**
 * The JDBC rewrites: TraceSQL.start(a, b) (or dbcOpen, pool) and end around a method, end getting
 * the java.sql object returned; and the single TraceSQL calls of the other JDBC methods.
 */
class SqlMV extends TraceMV {
	static final String SQL = Type.getInternalName(TraceSQL.class);
	/**
	 * An Integer means a local index, so Integer.valueOf(1) loads argument 1 rather than pushing
	 * the number 1.
	 */
	private final Object a, b;
	private final boolean ret;

	/**
	 * a and b are what start gets: a local's index (Integer), a text, or null.
	 */
	SqlMV(int access, String desc, MethodVisitor mv, String start, Object a, Object b) {
		super(access, desc, mv, SQL, start, "(Ljava/lang/Object;Ljava/lang/String;)Ljava/lang/Object;", "end",
				"(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Throwable;)V");
		this.a = a;
		this.b = b;
		// Only methods returning a java.sql type hand their result to end; others pass null.
		this.ret = desc.contains(")Ljava/sql/");
	}

	protected void pushStartArgs() {
		push(mv, a);
		push(mv, b);
	}

	protected void pushEndArgs(boolean atReturn) {
		// end(returned, startResult, thrown) takes the returned object first. DUP copies it and
		// leaves the original for ARETURN.
		mv.visitInsn(atReturn && ret ? DUP : ACONST_NULL);
	}

	/**
	 * Dispatch is on type: an Integer is a local index, any other non-null value is an LDC
	 * constant, and null pushes null.
	 */
	static void push(MethodVisitor mv, Object v) {
		if (v instanceof Integer) {
			mv.visitVarInsn(ALOAD, (Integer) v);
		} else if (v != null) {
			mv.visitLdcInsn(v);
		} else {
			mv.visitInsn(ACONST_NULL);
		}
	}

	/**
	 * A public instance method (a JDBC one, not the driver's own helpers) whose name and
	 * descriptor begin so.
	 */
	static boolean is(int access, String name, String desc, String n, String d) {
		// Masking both bits and comparing with ACC_PUBLIC accepts public instance methods and
		// rejects any static one.
		return (access & (ACC_STATIC | ACC_PUBLIC)) == ACC_PUBLIC && name.startsWith(n) && desc.startsWith(d);
	}

	/**
	 * close() of a connection or statement: TraceSQL.close(this); null for other methods.
	 */
	static MethodVisitor close(int access, String name, String desc, MethodVisitor mv) {
		return "close".equals(name) && "()V".equals(desc) ? new CaptureMV(access, name, desc, mv, CaptureMV.THIS, SQL,
				"close") : null;
	}

	/**
	 * A connection's statement: TraceSQL.prepare(this, returned, sql) before it is returned.
	 */
	static MethodVisitor prepare(MethodVisitor mv, final Object sql) {
		return new MethodVisitor(IASM.API, mv) {
			public void visitInsn(int opcode) {
				// The stack goes [ret] → [ret, ret, this] → SWAP → [ret, this, ret] → [ret, this,
				// ret, sql]. The call consumes three values and leaves the original for ARETURN.
				if (opcode == ARETURN) {
					mv.visitInsn(DUP);
					mv.visitVarInsn(ALOAD, 0);
					mv.visitInsn(SWAP);
					push(mv, sql);
					mv.visitMethodInsn(INVOKESTATIC, SQL, "prepare",
							"(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;)V", false);
				}
				super.visitInsn(opcode);
			}
		};
	}

	/**
	 * ResultSet.next: the answer goes through TraceSQL.next(this, answer).
	 */
	static MethodVisitor next(MethodVisitor mv) {
		return new MethodVisitor(IASM.API, mv) {
			public void visitInsn(int opcode) {
				if (opcode == IRETURN) {
					// The stack goes [z] → [z, this] → SWAP → [this, z]. TraceSQL.next's answer
					// replaces z as the returned value. SWAP works because both values are one
					// slot.
					mv.visitVarInsn(ALOAD, 0);
					mv.visitInsn(SWAP);
					mv.visitMethodInsn(INVOKESTATIC, SQL, "next", "(Ljava/lang/Object;Z)Z", false);
				}
				super.visitInsn(opcode);
			}
		};
	}

	/**
	 * A parameter setter, set*(index or name, value, ...): TraceSQL.param(this, key, value) at its
	 * entry; setNull's value is null.
	 */
	static MethodVisitor param(int access, final String name, String desc, MethodVisitor mv) {
		return new GeneratorAdapter(IASM.API, mv, access, name, desc) {
			public void visitCode() {
				super.visitCode();
				loadThis();
				loadArg(0);
				// The key is an int index or a String name. Boxing turns the int into an Integer
				// and leaves a String as it is.
				box(getArgumentTypes()[0]);
				if ("setNull".equals(name)) {
					// setNull's second argument is an SQL type code, not a value, so null is
					// recorded instead.
					push((String) null);
				} else {
					loadArg(1);
					// Boxing also handles two-slot long and double values. The caller guarantees
					// at least two arguments exist.
					box(getArgumentTypes()[1]);
				}
				invokeStatic(Type.getObjectType(SQL), new Method("param",
						"(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;)V"));
			}
		};
	}
}
