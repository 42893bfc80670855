/*
 * Decides which loaded classes get the java.util.logging hook. The constructor registers Logger's
 * log(LogRecord) method. When the ConfHook flag is on, a class whose internal name is a map key is
 * wrapped in a LoggerUtilCV with its HookingSet, and any other class passes through untouched.
 */
package valvadex.agent.asm.logsink;

import java.util.HashMap;
import java.util.Map;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.IASM;
import valvadex.agent.asm.ReservedSet;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Opcodes;

public class LoggerUtilASM extends IASM implements Opcodes {

	/**
	 * Keys are slash-separated internal names, the same form transform receives as className.
	 */
	private Map<String, HookingSet> reserved = new HashMap();

	public void reserved(ReservedSet classSet) {
		classSet.addClass(this.reserved.keySet());
	}

	public LoggerUtilASM() {
		AsmUtil.add(reserved, "java/util/logging/Logger", "log(Ljava/util/logging/LogRecord;)V");
	}

	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc desc) {
		// With the flag off, every class is returned unchanged, including the registered Logger.
		if (ConfHook.hooklog_logger_util_enabled == false)
			return cv;

		HookingSet mset = reserved.get(className);
		if (mset != null) {
			return new LoggerUtilCV(cv, mset, className);
		}
		return cv;
	}
}
