/*
 * Base for the actions that PerfXJava runs once each perfx_java_interval.
 */
package valvadex.perfx.java;

public abstract class IAction {
	public abstract void process();
}
