/*
 * Keeps one lazily built AppCtxStatCollector, created under the name vertx_receive_request.
 */
package valvadex.agent.app.vertx;

import valvadex.agent.app.AppCtxStatCollector;

public class VertxReceiveRequestStatCollector extends AppCtxStatCollector {
	private static VertxReceiveRequestStatCollector instance;

	/**
	 * Synchronized, so racing first calls still build a single instance.
	 */
	public static synchronized VertxReceiveRequestStatCollector getInstance() {
		if (instance == null)
			instance = new VertxReceiveRequestStatCollector();
		return instance;
	}

	VertxReceiveRequestStatCollector() {
		super("vertx_receive_request");
	}
}
