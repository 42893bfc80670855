package valvadex.agent.asm;

import java.util.List;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.conf.ConfHook;
import valvadex.agent.plugin.x.TraceHelperEnd;
import valvadex.agent.plugin.x.TraceHelperStart;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.commons.Method;

/**
 * The methods of hook_trace_helper_patterns call the start plug-in with their arguments at entry
 * and the end plug-in with their return value before each return.
 */
public class TraceHelperASM extends IASM {
	private final List<HookingSet> start, end;

	public TraceHelperASM() {
		// The same patterns feed both sides, so each matched method gets the start call and the
		// end call.
		this(ConfHook.hook_trace_helper_patterns, ConfHook.hook_trace_helper_patterns);
	}

	TraceHelperASM(String start, String end) {
		this.start = HookingSet.getHookingMethodSet(start);
		this.end = HookingSet.getHookingMethodSet(end);
	}

	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		// Each side wraps only the methods of its own patterns. An empty pattern string on one
		// side gives just the other's calls.
		cv = HookCV.forPattern(cv, end, className, (a, n, d, arg, mv) -> helper(a, n, d, mv, className, false));
		return HookCV.forPattern(cv, start, className, (a, n, d, arg, mv) -> helper(a, n, d, mv, className, true));
	}

	// a capture of the arguments or the return value (null for void) that also passes the names
	private static MethodVisitor helper(int access, String name, String desc, MethodVisitor mv, String className, boolean start) {
		Type owner = Type.getType(start ? TraceHelperStart.class : TraceHelperEnd.class);
		String call = start ? "start" : "end";
		return new CaptureMV(access, name, desc, mv, start ? CaptureMV.ARGS : CaptureMV.RETURN_VALUE, owner.getInternalName(), call) {
			public void visitInsn(int opcode) {
				// At a void return the end plug-in still runs, with null as the value.
				if (opcode == RETURN && !start) {
					push((String) null);
					// The method argument is ignored by the override below, so null is passed.
					invokeStatic(owner, null);
				}
				super.visitInsn(opcode);
			}

			// every call the capture makes comes here
			public void invokeStatic(Type type, Method m) {
				// The class and method names are appended after the captured value. For class
				// a/b/C, method run, the call is end(value, "a.b.C", "run").
				push(className.replace('/', '.'));
				push(name);
				// The type and method the capture asked for are replaced, so every call lands on
				// the plug-in's start or end.
				super.invokeStatic(owner, new Method(call, "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;)V"));
			}
		};
	}
}
