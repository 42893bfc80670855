/*
 * Holds the HTTP-client tracing version number, reloaded by apply with 1 as default.
 */
package valvadex.agent.conf;

import valvadex.agent.Configure;

public class ConfVersion {
	public static int trace_httpc_version = 1;

	public static void apply(Configure conf) {
		trace_httpc_version = conf.getInt("trace_httpc_version", 1);
	}
}
