/*
 * Turns each method that a pattern in DynaBCIMethod.methodPatterns names into a method step
 * labelled with its class and method.
 */
package valvadex.agent.asm;

import java.util.List;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.control.dyna.DynaBCIMethod;
import valvadex.org.objectweb.asm.ClassVisitor;

/**
 * The method patterns DynaBCIMethod holds become method steps.
 */
public class DynaMethodASM extends IASM {
	/**
	 * The list is read once per instance, so if DynaBCIMethod later assigns a new list, this hook
	 * keeps the old one.
	 */
	private final List<HookingSet> target = DynaBCIMethod.methodPatterns;

	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		return HookCV.forPattern(cv, target, className, (access, name, desc, arg, mv) -> TraceMV.method(access, desc,
				mv, AsmUtil.makeClassAndMethod(className, name)));
	}
}
