package valvadex.agent.asm.logsink;

import java.util.List;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.CaptureMV;
import valvadex.agent.asm.HookCV;
import valvadex.agent.asm.IASM;
import valvadex.agent.asm.util.HookingSet;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.commons.Method;

/**
 * The log hooks: the value CaptureMV takes from the methods the patterns name (argument #N, else
 * noArg) goes to the LogTracer entry point call, e.g. "void logback(Object)".
 */
class LogCaptureASM extends IASM {
	private static final Type STRING = Type.getType(String.class);
	private final List<HookingSet> target;
	private final int noArg;
	private final Method call;

	LogCaptureASM(String patterns, int noArg, String call) {
		this.target = HookingSet.getHookingMethodSet(patterns);
		this.noArg = noArg;
		this.call = Method.getMethod(call);
	}

	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		// A #N in the pattern overrides the default argument noArg.
		return HookCV.forPattern(cv, target, className, (access, name, desc, arg, mv) -> new MV(access, name, desc, mv,
				arg >= 0 ? arg : noArg));
	}

	/**
	 * Calls the entry point with its own descriptor: after the method's name when it takes two
	 * values, as text when it takes a String, and drops what it returns so the value is left as it
	 * was.
	 */
	class MV extends CaptureMV {
		MV(int access, String name, String desc, MethodVisitor mv, int which) {
			super(access, name, desc, mv, which, "valvadex/logsink/fw/LogTracer", call.getName());
		}

		/**
		 * The captured value is on top of the stack here. The entry point must take one or two
		 * arguments, because args[0] is read when there is no second one.
		 */
		public void invokeStatic(Type owner, Method m) {
			Type[] args = call.getArgumentTypes();
			if (args.length == 2) {
				// The method name goes under the value, giving (String, Object) order, e.g.
				// tomcat("warn", message).
				push(getName());
				swap();
			} else if (args[0].equals(STRING)) {
				// String.valueOf turns a null value into "null" instead of throwing. These super
				// calls bypass this override, so the calls inserted here are not rewritten again.
				super.invokeStatic(STRING, Method.getMethod("String valueOf(Object)"));
			}
			super.invokeStatic(owner, call);
			// A result such as log4j's StringBuilder is dropped, so the stack is left as CaptureMV
			// expects.
			if (call.getReturnType() != Type.VOID_TYPE) {
				pop();
			}
		}
	}
}
