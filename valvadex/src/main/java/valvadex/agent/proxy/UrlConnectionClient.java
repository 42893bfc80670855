package valvadex.agent.proxy;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The JDK's HttpURLConnection, which every loader sees: the connection is both request and
 * response.
 */
public class UrlConnectionClient implements IHttpClient {
	static HttpURLConnection c(Object o) {
		return (HttpURLConnection) o;
	}

	public String getHost(Object request) {
		return c(request).getURL().getHost();
	}

	public int getPort(Object request) {
		URL u = c(request).getURL();
		// getPort is -1 when the URL names no port, so the scheme's default is used, e.g. 443 for
		// https.
		return u.getPort() > 0 ? u.getPort() : u.getDefaultPort();
	}

	public void addHeader(Object request, String key, String value) {
		try {
			c(request).setRequestProperty(key, value);
		} catch (IllegalStateException connected) {
			// already sent, as when the body was written first
		}
	}

	public String getHeader(Object request, String key) {
		return c(request).getRequestProperty(key);
	}

	public int getStatus(Object response) {
		try {
			return c(response).getResponseCode();
		} catch (Exception e) {
			// 0 when no response can be read, e.g. when connecting failed.
			return 0;
		}
	}

	public String getStatusReason(Object response) {
		try {
			return c(response).getResponseMessage();
		} catch (Exception e) {
			return null;
		}
	}

	public String getURI(Object request) {
		// Path only: host and query string are left out.
		return c(request).getURL().getPath();
	}
}
