package valvadex.agent.api.trace;

/**
 * What TxHttpC needs to know of an outgoing call before it starts.
 */
public class HttpCallSpec {
	public String driver, url, host, parameter;
	public int port;
	public long stepId;

	public HttpCallSpec() {
	}

	/**
	 * driver, parameter and stepId stay at their defaults here. Callers set them directly.
	 */
	public HttpCallSpec(String host, int port, String url) {
		this.host = host;
		this.port = port;
		this.url = url;
	}
}
