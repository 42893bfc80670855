/*
 * Starts embedded Tomcat on the given port, 8080 by default, and routes every path to one servlet.
 * /ping answers pong; any other path records the visit in an in-memory H2 table, counts the rows,
 * then calls /ping of this same server three times before logging and answering.
 */
package valvadex.example;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Collections;
import java.util.logging.Logger;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.springframework.web.client.RestTemplate;

import feign.Client;
import feign.Request;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * The application the agent watches: /hello runs SQL on H2, calls /ping of this same server with
 * HttpClient 5, RestTemplate and Feign, and logs a line through java.util.logging.
 */
public class Main extends HttpServlet {
	static final Logger log = Logger.getLogger("example");
	static String base;

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		// Set before Tomcat starts, so doGet always has it when building the /ping URLs.
		base = "http://127.0.0.1:" + port;
		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(Files.createTempDirectory("example").toString());
		tomcat.setPort(port);
		Context context = tomcat.addContext("", null);
		Tomcat.addServlet(context, "main", new Main());
		context.addServletMappingDecoded("/*", "main");
		// getConnector creates the default HTTP connector on the set port; without it Tomcat
		// starts with nothing listening.
		tomcat.getConnector();
		tomcat.start();
		log.info("example listening on " + base);
		tomcat.getServer().await();
	}

	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
		// Returning early keeps /ping from making the calls below, which would otherwise call
		// /ping again without end.
		if ("/ping".equals(req.getRequestURI())) {
			res.getWriter().write("pong");
			return;
		}
		// DB_CLOSE_DELAY=-1 keeps the in-memory database after its last connection closes, so the
		// table and rows outlive each request.
		try (Connection con = DriverManager.getConnection("jdbc:h2:mem:example;DB_CLOSE_DELAY=-1")) {
			try (Statement st = con.createStatement()) {
				st.execute("create table if not exists visit(id int auto_increment, path varchar(100))");
			}
			try (PreparedStatement ps = con.prepareStatement("insert into visit(path) values(?)")) {
				ps.setString(1, req.getRequestURI());
				ps.executeUpdate();
			}
			int visits = 0;
			// The count includes the row just inserted, so the first request answers visit 1;
			// every path but /ping adds a row.
			try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery("select count(*) from visit")) {
				rs.next();
				visits = rs.getInt(1);
			}
			try (CloseableHttpClient client = HttpClients.createDefault()) {
				client.execute(new HttpGet(base + "/ping"), r -> r.getCode());
			}
			new RestTemplate().getForObject(base + "/ping", String.class);
			Request ping = Request.create(Request.HttpMethod.GET, base + "/ping", Collections.emptyMap(), null,
					StandardCharsets.UTF_8, null);
			new Client.Default(null, null).execute(ping, new Request.Options());
			log.info("visit " + visits + " of " + req.getRequestURI());
			res.getWriter().write("hello, visit " + visits + "\n");
		} catch (Exception e) {
			// doGet may only throw IOException, so SQL and client failures are wrapped.
			throw new IOException(e);
		}
	}
}
