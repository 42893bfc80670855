package valvadex.agent.api.weaving;

import java.io.IOException;

/**
 * Placeholders in a weaving method for a call of the original method's body with the same
 * arguments; the weaver replaces each call, so none of them ever runs.
 */
public class OriginMethod {
	/**
	 * Reached only when the weaver left the call in place.
	 */
	public static Object call() {
		throw new IllegalStateException("OriginMethod.call() was not woven");
	}

	/**
	 * For weaving methods that throw IOException, so the call compiles inside them.
	 */
	public static Object callIOException() throws IOException {
		throw new IllegalStateException("OriginMethod.callIOException() was not woven");
	}
}
