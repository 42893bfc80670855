/*
 * Keeps one lazily built AppCtxStatCollector, created under the name vertx_send_request.
 */
package valvadex.agent.app.vertx;

import valvadex.agent.app.AppCtxStatCollector;

public class VertxSendRequestStatCollector extends AppCtxStatCollector {
	private static VertxSendRequestStatCollector instance;

	/**
	 * Synchronized, so racing first calls still build a single instance.
	 */
	public static synchronized VertxSendRequestStatCollector getInstance() {
		if (instance == null)
			instance = new VertxSendRequestStatCollector();
		return instance;
	}

	VertxSendRequestStatCollector() {
		super("vertx_send_request");
	}
}
