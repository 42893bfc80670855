package valvadex.agent.trace;

import valvadex.agent.proxy.IHttpClient;
import valvadex.lang.step.Step;

/**
 * One outgoing call in progress: its transaction and open step, and for a hooked client the
 * adapter and request its end reads.
 */
public class HttpcContext {
	public final TraceContext context;
	public final Step step;
	/**
	 * Filled in by TraceHttpc.start after the call starts. It stays null for a socket connect,
	 * whose end reads only context and step.
	 */
	public IHttpClient client;
	public Object request;

	public HttpcContext(TraceContext context, Step step, IHttpClient client, Object request) {
		this.context = context;
		this.step = step;
		this.client = client;
		this.request = request;
	}
}
