/*
 * Adapts Spring's ClientHttpRequest and ClientHttpResponse to the IHttpClient interface. Host,
 * port and path are read from the request URI, and headers and status from either the request or
 * the response. Methods give null or 0 for objects of other types or when the response throws
 * IOException, and addHeader ignores such objects.
 */
package valvadex.xtra.httpc;

import java.io.IOException;

import org.springframework.http.client.ClientHttpRequest;
import org.springframework.http.client.ClientHttpResponse;

import valvadex.agent.proxy.IHttpClient;

public class SpringRestTemplate implements IHttpClient {

    @Override
    public String getHost(Object request) {
        try {
            ClientHttpRequest req = (ClientHttpRequest) request;
            return req.getURI().getHost();
        } catch (Exception e) {
        }
        return null;
    }

    @Override
    public int getPort(Object request) {
        try {
            ClientHttpRequest req = (ClientHttpRequest) request;
            // URI.getPort returns -1 when the URI has no explicit port. Unlike the HttpHost
            // adapter, no default is derived from the scheme, so a URI written without a port
            // yields -1.
            return req.getURI().getPort();
        } catch (Exception e) {
        }
        return 0;
    }

    @Override
    public void addHeader(Object request, String key, String value) {
        if (request instanceof ClientHttpRequest) {
            ClientHttpRequest req = (ClientHttpRequest) request;
            // Adds the value to the request's header map, keeping any earlier values under the
            // same name.
            req.getHeaders().add(key, value);
        }
    }

    @Override
    public String getHeader(Object request, String key) {
        // getFirst yields the first value for the name, or null when it is absent.
        if (request instanceof ClientHttpRequest) {
            ClientHttpRequest req = (ClientHttpRequest) request;
            return req.getHeaders().getFirst(key);
        } else if (request instanceof ClientHttpResponse) {
            ClientHttpResponse res = (ClientHttpResponse) request;
            return res.getHeaders().getFirst(key);
        }
        return null;
    }

    @Override
    public int getStatus(Object response) {
        if (response instanceof ClientHttpResponse) {
            ClientHttpResponse res = (ClientHttpResponse) response;
            // Reading the status can throw IOException. That case, like an object that is not a
            // response, gives 0.
            try {
                return res.getRawStatusCode();
            } catch (IOException e) {
            }
        }
        return 0;
    }

    @Override
    public String getStatusReason(Object response) {
        if (response instanceof ClientHttpResponse) {
            ClientHttpResponse res = (ClientHttpResponse) response;
            try {
                // An IOException while reading the status text gives null, the same as an
                // unrecognized object.
                return res.getStatusText();
            } catch (IOException e) {
            }
        }
        return null;
    }

    @Override
    public String getURI(Object request) {
        if (request instanceof ClientHttpRequest) {
            ClientHttpRequest req = (ClientHttpRequest) request;
            // Only the path is returned, so scheme, host and query string are dropped: a request
            // to /orders?id=7 yields /orders.
            return req.getURI().getPath();
        }
        return request.toString();
    }

}
