package valvadex.agent.proxy;

/**
 * What TraceSQL reads from java.sql objects, which it only holds as Object.
 */
public interface ISqlTrace {
	/**
	 * The URL from the connection's metadata. conn must be a java.sql.Connection.
	 */
	public String getUrl(Object conn) throws Exception;

	/**
	 * The vendor code of an SQLException, else 0.
	 */
	public int getErrorCode(Throwable t) throws Exception;
}
