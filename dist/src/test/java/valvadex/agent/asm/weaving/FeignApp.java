package valvadex.agent.asm.weaving;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import feign.Client;
import feign.Request;

/**
 * An application's Feign call, with no tracing code of its own.
 */
public class FeignApp {
	/**
	 * Sends one GET through Feign's default client and returns only the status; the body is never
	 * read.
	 */
	public static int get(String url) throws Exception {
		Request request = Request.create(Request.HttpMethod.GET, url, Collections.emptyMap(), null,
				StandardCharsets.UTF_8, null);
		return new Client.Default(null, null).execute(request, new Request.Options()).status();
	}
}
