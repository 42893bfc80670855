/*
 * Holds tracing headers that are attached to a request and merges them into the map that headers()
 * returns.
 */
package feign;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.SkipLoad;
import valvadex.agent.api.weaving.Weaving;

@Weaving
public abstract class Request {
	@SkipLoad
	public static class Options {
	}

	/**
	 * Stays null until _append_ is called, and then headers() returns the OriginMethod map
	 * unchanged.
	 */
	private Map<String, Collection<String>> wtp_headers;

	public void _append_(Map<String, Collection<String>> appended) {
		this.wtp_headers = appended;
	}

	public abstract String url();

	// Returns the original headers merged with the appended tracing headers
	public Map<String, Collection<String>> headers() {
		Map<String, Collection<String>> org = (Map<String, Collection<String>>) OriginMethod.call();
		if (this.wtp_headers == null)
			return org;

		Map<String, Collection<String>> newMap = new HashMap<String, Collection<String>>();
		newMap.putAll(org);
		// Put last, so a key present in both maps takes the appended value.
		newMap.putAll(wtp_headers);
		return newMap;
	}
}
