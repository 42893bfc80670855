package valvadex.agent;

// Settings a container platform hands the agent, reloaded each counter cycle; none defined yet.
public class ContainerConf {
	/**
	 * Has no effect yet, so calling it every cycle costs nothing.
	 */
	public static void load() {
	}
}
