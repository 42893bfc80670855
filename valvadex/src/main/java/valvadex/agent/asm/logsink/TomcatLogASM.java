package valvadex.agent.asm.logsink;

/**
 * Tomcat's own log (juli's DirectJDKLog): info, warn, error and fatal messages go to
 * LogTracer.tomcat with the method's name, which gives the level.
 */
public class TomcatLogASM extends LogCaptureASM {
	static final String LOG = "org.apache.juli.logging.DirectJDKLog.";

	public TomcatLogASM() {
		// Four patterns on one class. Argument 0 is the message, and the method's name is passed
		// before it.
		super(LOG + "info," + LOG + "warn," + LOG + "error," + LOG + "fatal", 0, "void tomcat(String, Object)");
	}
}
