package valvadex.agent.asm.logsink;

import valvadex.agent.asm.HookCV;
import valvadex.agent.asm.util.HookingSet;
import valvadex.org.objectweb.asm.ClassVisitor;

/**
 * Hands the methods of the set (Logger.log(LogRecord)) to LoggerUtilMV.
 */
public class LoggerUtilCV extends HookCV {
	public LoggerUtilCV(ClassVisitor cv, HookingSet mset, String className) {
		// isA matches on name plus descriptor first, then the bare name, then "*".
		super(cv, (access, name, desc, exceptions, mv) -> mset.isA(name, desc) ? new LoggerUtilMV(access, desc, mv, name)
				: null);
	}
}
