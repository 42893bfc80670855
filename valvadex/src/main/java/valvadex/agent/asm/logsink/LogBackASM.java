package valvadex.agent.asm.logsink;

/**
 * Each logback event, once it passed the level check, goes to LogTracer.logback.
 */
public class LogBackASM extends LogCaptureASM {
	public LogBackASM() {
		// Argument 0 of callAppenders, the event, is what gets captured.
		super("ch.qos.logback.classic.Logger.callAppenders", 0, "void logback(Object)");
	}
}
