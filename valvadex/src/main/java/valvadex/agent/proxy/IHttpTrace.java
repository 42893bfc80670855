package valvadex.agent.proxy;

/**
 * Picks out the servlet requests of one API, javax or jakarta.
 */
public interface IHttpTrace {
	/**
	 * The request and response to trace, or null when req is not an HTTP servlet request.
	 */
	public HttpCtx wrap(Object req, Object res);
}
