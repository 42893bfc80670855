/*
 * Injects, at the start of a hooked method body, a static call that hands the method's first
 * argument to LogTracer.loggerUtil before the original code runs.
 */
package valvadex.agent.asm.logsink;

import valvadex.agent.asm.IASM;
import valvadex.logsink.fw.LogTracer;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.commons.LocalVariablesSorter;

/**
 * MethodVisitor — visitCode에서 첫 번째 인자(LogRecord)를 넘겨
 * LogTracer.loggerUtil 호출을 삽입
 */
class LoggerUtilMV extends LocalVariablesSorter implements Opcodes {
	/**
	 * Converts the dotted class name to the slash form the bytecode instruction needs, e.g.
	 * valvadex.logsink.fw.LogTracer becomes valvadex/logsink/fw/LogTracer.
	 */
	private final static String HOOK_CLASS = LogTracer.class.getName().replace('.', '/');
	private final static String METHOD_NAME = "loggerUtil";
	private final static String METHOD_SIGNATURE = "(Ljava/util/logging/LogRecord;)V";

	public LoggerUtilMV(int access, String desc, MethodVisitor mv, String methodName) {
		super(IASM.API, access, desc, mv);
	}

	public void visitCode() {
		// Slot 0 of an instance method holds this, so slot 1 is the LogRecord parameter of
		// Logger.log.
		mv.visitVarInsn(ALOAD, 1);
		mv.visitMethodInsn(INVOKESTATIC, HOOK_CLASS, METHOD_NAME, METHOD_SIGNATURE, false);
		mv.visitCode();
	}
}
