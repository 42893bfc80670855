/*
 * Instruments only java.lang.Thread: when ConfHook.hook_thread_start_enabled is set, transform
 * wraps that class's visitor in ThreadStartCV, and every other class passes through unchanged.
 */
package valvadex.agent.asm;

import valvadex.agent.ClassDesc;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Opcodes;

public class ThreadStartASM extends IASM implements Opcodes {

	@Override
	public void reserved(ReservedSet classSet) {
	}

	public boolean isTarget(String className) {
		return "java/lang/Thread".equals(className);
	}

	@Override
	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		if (!ConfHook.hook_thread_start_enabled)
			return cv;

		if (isTarget(className)) {
			return new ThreadStartCV(cv, className, false);
		}
		return cv;
	}
}
