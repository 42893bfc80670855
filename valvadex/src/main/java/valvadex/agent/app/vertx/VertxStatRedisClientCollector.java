/*
 * Keeps one lazily built AppCtxStatCollector, created under the name vertx_redis_client.
 */
package valvadex.agent.app.vertx;

import valvadex.agent.app.AppCtxStatCollector;

public class VertxStatRedisClientCollector extends AppCtxStatCollector {
	private static VertxStatRedisClientCollector instance;

	/**
	 * Synchronized, so racing first calls still build a single instance.
	 */
	public static synchronized VertxStatRedisClientCollector getInstance() {
		if (instance == null)
			instance = new VertxStatRedisClientCollector();
		return instance;
	}

	VertxStatRedisClientCollector() {
		super("vertx_redis_client");
	}
}
