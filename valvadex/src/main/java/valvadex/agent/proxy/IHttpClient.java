package valvadex.agent.proxy;

/**
 * Reads and tags one HTTP client library's requests and responses, handed over as plain Objects
 * because the agent cannot see the library's classes.
 */
public interface IHttpClient {
	String getHost(Object request);

	int getPort(Object request);

	void addHeader(Object request, String key, String value);

	String getHeader(Object request, String key);

	/**
	 * Gives 0 when no status can be read, as UrlConnectionClient does.
	 */
	int getStatus(Object response);

	String getStatusReason(Object response);

	String getURI(Object request);
}
