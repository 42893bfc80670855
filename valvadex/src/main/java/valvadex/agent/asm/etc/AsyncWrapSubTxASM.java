package valvadex.agent.asm.etc;

import java.util.List;

import valvadex.agent.ClassDesc;
import valvadex.agent.api.trace.TxAsync;
import valvadex.agent.asm.HookCV;
import valvadex.agent.asm.IASM;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.util.HookingSet;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.commons.GeneratorAdapter;
import valvadex.org.objectweb.asm.commons.Method;

/**
 * The arguments of type iface (a descriptor), or argument #N, of the methods the patterns name are
 * wrapped at the entry, so the work they do on another thread runs as a child transaction. point
 * names the interface method that does the work; empty, any abstract one does.
 */
public class AsyncWrapSubTxASM extends IASM {
	private static final Type TX_ASYNC = Type.getType(TxAsync.class);
	private final List<HookingSet> target;
	private final String iface, point, method;

	public AsyncWrapSubTxASM(String iface, String patterns, String point) {
		this(iface, patterns, point, "wrap");
	}

	/**
	 * method: the TxAsync entry that wraps, wrap or spring.
	 */
	public AsyncWrapSubTxASM(String iface, String patterns, String point, String method) {
		this.target = HookingSet.getHookingMethodSet(patterns);
		this.iface = iface;
		this.point = point;
		this.method = method;
	}

	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		// arg is the #N index from the pattern, or -1 when the pattern gave none.
		return HookCV.forPattern(cv, target, className, (access, name, desc, arg, mv) -> new GeneratorAdapter(API, mv,
				access, name, desc) {
			public void visitCode() {
				super.visitCode();
				Type[] args = getArgumentTypes();
				for (int i = 0; i < args.length; i++) {
					// With #N, only that argument is wrapped, and only when it is an object
					// reference; arrays and primitives are skipped. Without #N, every argument
					// whose descriptor equals iface exactly is wrapped, so a parameter declared as
					// a subtype is not.
					if (arg >= 0 ? i == arg && args[i].getSort() == Type.OBJECT
							: args[i].getDescriptor().equals(iface)) {
						// This runs at entry, before any original code, so the body only ever sees
						// the wrapper in the argument's slot.
						loadArg(i);
						wrap(this, args[i], point, AsmUtil.makeClassAndMethod(className, name), method);
						storeArg(i);
					}
				}
			}
		});
	}

	/**
	 * Replaces the task on the stack, of type t, by TxAsync.method(task, t, point, name).
	 */
	public static void wrap(GeneratorAdapter g, Type t, String point, String name, String method) {
		// The task is already on the stack, so these three pushes complete the four arguments in
		// descriptor order. The first is the declared class name, e.g. "java.lang.Runnable".
		g.push(t.getClassName());
		g.push(point);
		g.push(name);
		g.invokeStatic(TX_ASYNC, new Method(method,
				"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/lang/Object;"));
		// TxAsync returns Object, so the cast restores the declared type and storeArg can write
		// the argument slot again.
		g.checkCast(t);
	}
}
