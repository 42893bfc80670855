package valvadex.agent.asm;

import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.util.HookingSet;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;

/**
 * Hands each method of a class that has a body to the hook's rewriter, which returns null for the
 * methods it leaves alone.
 */
public class HookCV extends ClassVisitor implements Opcodes {

	public interface Rewriter {
		MethodVisitor rewrite(int access, String name, String desc, String[] exceptions, MethodVisitor mv);
	}

	/**
	 * A rewriter for the methods a pattern names, given the argument index the pattern gives
	 * (-1 for none).
	 */
	public interface PatternRewriter {
		MethodVisitor rewrite(int access, String name, String desc, int arg, MethodVisitor mv);
	}

	private final Rewriter rewriter;
	private final boolean init;

	public HookCV(ClassVisitor cv, Rewriter rewriter) {
		this(cv, rewriter, false);
	}

	/**
	 * With init, only the constructors are handed to the rewriter.
	 */
	public HookCV(ClassVisitor cv, Rewriter rewriter, boolean init) {
		super(IASM.API, cv);
		this.rewriter = rewriter;
		this.init = init;
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		// The method always goes downstream first; a null there means it is dropped, with nothing
		// to hook.
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		// With init only <init> passes; otherwise AsmUtil.isInitMethod decides which are skipped.
		// Abstract and native methods have no code to rewrite.
		if (mv == null || (init ? !"<init>".equals(name) : AsmUtil.isInitMethod(name)) || AsmUtil.isAbstract(access)
				|| (access & ACC_NATIVE) != 0) {
			return mv;
		}
		MethodVisitor hooked = rewriter.rewrite(access, name, desc, exceptions, mv);
		// A null from the rewriter keeps the plain visitor, so a hook need not build one.
		return hooked != null ? hooked : mv;
	}

	/**
	 * The visitor for a hook driven by a method pattern: the class is left alone when no pattern
	 * names it.
	 */
	public static ClassVisitor forPattern(ClassVisitor cv, java.util.List<HookingSet> sets, String className,
			PatternRewriter rewriter) {
		final HookingSet h = HookingSet.find(sets, className);
		if (h == null) {
			return cv;
		}
		// Only methods the set names are handed on, with the index getArg gives.
		return new HookCV(cv, (access, name, desc, exceptions, mv) -> h.isA(name, desc)
				? rewriter.rewrite(access, name, desc, h.getArg(name, desc), mv) : null);
	}

	/**
	 * A method that calls owner.method(args...) with the given constants at its entry.
	 */
	public static MethodVisitor entry(MethodVisitor mv, final String owner, final String method, final String desc,
			final Object... args) {
		return new MethodVisitor(IASM.API, mv) {
			public void visitCode() {
				super.visitCode();
				// Pushed in order, so args must match desc's parameters one to one and be
				// constants ldc takes, such as String or Integer.
				for (Object a : args) {
					mv.visitLdcInsn(a);
				}
				// Nothing pops a result here; the descs used return void.
				mv.visitMethodInsn(INVOKESTATIC, owner, method, desc, false);
			}
		};
	}
}
