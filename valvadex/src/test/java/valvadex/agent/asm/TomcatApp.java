/*
 * Starts an embedded Tomcat with one servlet that answers every GET with "ok". It sends one GET
 * for the given path and returns the HTTP status code, then stops and destroys the server,
 * including when the request fails.
 */
package valvadex.agent.asm;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * An application with no tracing code of its own: one servlet under an embedded Tomcat.
 */
public class TomcatApp {
	public static int run(String path) throws Exception {
		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
		// Port 0 lets the system pick a free port, which is read back through getLocalPort after
		// start.
		tomcat.setPort(0);
		Context context = tomcat.addContext("", null);
		Tomcat.addServlet(context, "app", new HttpServlet() {
			protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
				res.getWriter().write("ok");
			}
		});
		context.addServletMappingDecoded("/*", "app");
		// getConnector creates the default connector. Without it, start would open no port.
		tomcat.getConnector();
		tomcat.start();
		try {
			URL url = new URL("http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + path);
			return ((HttpURLConnection) url.openConnection()).getResponseCode();
		} finally {
			tomcat.stop();
			tomcat.destroy();
		}
	}
}
