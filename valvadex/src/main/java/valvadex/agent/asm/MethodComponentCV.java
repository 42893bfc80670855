/*
 * Wraps each method of one class whose name and descriptor map to a component name in
 * MethodComponentMV, which brackets the method body with startComponent and endComponent calls.
 */
package valvadex.agent.asm;

import valvadex.agent.Logger;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.util.HookComponentMap;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.util.HashUtil;

class MethodComponentCV extends ClassVisitor implements Opcodes {
	private final String className;
	private final HookComponentMap.MethodComponentMap methodCompMap;
	public MethodComponentCV(ClassVisitor cv, HookComponentMap.MethodComponentMap mset, String className) {
		super(IASM.API, cv);
		this.methodCompMap = mset;
		this.className = className;
	}
	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String sig, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, sig, exceptions);
		// Methods that AsmUtil.isInitMethod accepts, and null visitors, are passed through
		// unwrapped.
		if (mv == null || AsmUtil.isInitMethod(name))
			return mv;
		String compName = methodCompMap.getComponent(name, desc);
		if (compName == null)
			return mv;
		String classMethod = AsmUtil.makeClassAndMethod(className, name);
		int compHash = HashUtil.hash(compName);
		Logger.println("BCI", compName + "@" + classMethod + desc);
		return new MethodComponentMV(access, desc, mv, compHash, compName);
	}
}
