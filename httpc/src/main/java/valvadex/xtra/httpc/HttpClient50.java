/*
 * Adapts Apache HttpComponents 5 objects to the IHttpClient interface, so callers can read host,
 * port, headers, status and URI, and add headers, without using the library's types. Host and port
 * come from an HttpHost. Headers, status and URI come from request or response objects, picked out
 * by instanceof checks. The methods that return values give null or 0 for an unrecognized object
 * instead of throwing. The one exception is getURI, which falls back to the object's string form.
 */
package valvadex.xtra.httpc;

import org.apache.hc.core5.http.ClassicHttpRequest;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.http.HttpRequest;
import org.apache.hc.core5.http.HttpResponse;
import org.apache.hc.core5.http.message.BasicClassicHttpResponse;
import org.apache.hc.core5.http.message.BasicHttpRequest;
import org.apache.hc.core5.http.message.BasicHttpResponse;

import valvadex.agent.proxy.IHttpClient;

public class HttpClient50 implements IHttpClient {

    @Override
    public String getHost(Object request) {
        // A non-HttpHost argument fails the cast, and a null argument fails on the getter. The
        // caught exception then becomes a null result.
        try {
            HttpHost host = (HttpHost) request;
            return host.getHostName();
        } catch (Exception e) {
        }
        return null;
    }

    @Override
    public int getPort(Object request) {
        try {
            HttpHost host = (HttpHost) request;
            int port = host.getPort();
            // A port of zero or less means none was set, so the default comes from the scheme. An
            // HttpHost with port -1 and scheme "https" yields 443. Any other scheme, including a
            // null one, yields 80.
            if (port > 0)
                return port;
            if ("https".equals(host.getSchemeName()) == false)
                return 80;
            return 443;
        } catch (Exception e) {
        }
        // Reached only when the cast or a getter throws, for example for an argument that is not
        // an HttpHost.
        return 0;
    }

    @Override
    public void addHeader(Object request, String key, String value) {
        // Objects that are not an HttpRequest are left unchanged without error. The header is
        // appended, so an existing header with the same name is kept alongside it.
        if (request instanceof HttpRequest) {
            HttpRequest req = (HttpRequest) request;
            req.addHeader(key, value);
        }
    }

    @Override
    public String getHeader(Object request, String key) {
        // Returns the value of the first header with this name, checking the request type before
        // the response types. Null means there is no such header or the object type is not
        // handled.
        if (request instanceof HttpRequest) {
            HttpRequest req = (HttpRequest) request;
            Header h = req.getFirstHeader(key);
            if (h != null) {
                return h.getValue();
            }
        } else if (request instanceof BasicHttpResponse) {
            BasicHttpResponse res = (BasicHttpResponse) request;
            Header h = res.getFirstHeader(key);
            if (h != null) {
                return h.getValue();
            }
        } else if (request instanceof BasicClassicHttpResponse) {
            BasicClassicHttpResponse res = (BasicClassicHttpResponse) request;
            Header h = res.getFirstHeader(key);
            if (h != null) {
                return h.getValue();
            }
        } else if (request instanceof HttpResponse) {
            HttpResponse res = (HttpResponse) request;
            Header h = res.getFirstHeader(key);
            if (h != null) {
                return h.getValue();
            }
        }
        return null;
    }

    @Override
    public int getStatus(Object response) {
        // Yields the numeric status code, or 0 when the object is not a recognized response.
        if (response instanceof BasicHttpResponse) {
            BasicHttpResponse res = (BasicHttpResponse) response;
            return res.getCode();
        } else if (response instanceof BasicClassicHttpResponse) {
            BasicClassicHttpResponse res = (BasicClassicHttpResponse) response;
            return res.getCode();
        } else if (response instanceof HttpResponse) {
            HttpResponse res = (HttpResponse) response;
            return res.getCode();
        }
        return 0;
    }

    @Override
    public String getStatusReason(Object response) {
        // A null result here also marks an object that is not a recognized response.
        if (response instanceof BasicHttpResponse) {
            BasicHttpResponse res = (BasicHttpResponse) response;
            return res.getReasonPhrase();
        } else if (response instanceof BasicClassicHttpResponse) {
            BasicClassicHttpResponse res = (BasicClassicHttpResponse) response;
            return res.getReasonPhrase();
        } else if (response instanceof HttpResponse) {
            HttpResponse res = (HttpResponse) response;
            return res.getReasonPhrase();
        }
        return null;
    }

    @Override
    public String getURI(Object request) {
        // Returns the request-URI string carried by the request message.
        if (request instanceof ClassicHttpRequest) {
            ClassicHttpRequest req = (ClassicHttpRequest) request;
            return req.getRequestUri();
        } else if (request instanceof BasicHttpRequest) {
            BasicHttpRequest req = (BasicHttpRequest) request;
            return req.getRequestUri();
        } else if (request instanceof HttpRequest) {
            HttpRequest req = (HttpRequest) request;
            return req.getRequestUri();
        }
        // Any other object, such as an HttpHost, is described by its toString form.
        return request.toString();
    }

}
