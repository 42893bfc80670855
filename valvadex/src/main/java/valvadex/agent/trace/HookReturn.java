package valvadex.agent.trace;

/**
 * The hooked method as a plug-in sees it: args at the start, return1 at the end (null for void).
 */
public class HookReturn {
	public final String class1, method;
	public final Object[] args;
	/**
	 * Also null when a non-void method returned null.
	 */
	public final Object return1;

	public HookReturn(String class1, String method, Object[] args, Object return1) {
		this.class1 = class1;
		this.method = method;
		this.args = args;
		this.return1 = return1;
	}

	public String getMethodName() {
		return method;
	}

	public Object getReturn() {
		return return1;
	}
}
