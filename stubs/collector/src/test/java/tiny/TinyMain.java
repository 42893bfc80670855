package tiny;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * A tiny application for the start tests, outside valvadex, whose classes the agent never rewrites:
 * it calls work(), which connects a socket once, for two minutes, and sets the project code itself
 * as soon as the agent is there (the licence check refuses every key). Like many applications, it
 * loads java.sql.Connection before any JDBC driver.
 */
public class TinyMain {
	public static final String STARTED = "tiny started";
	static ServerSocket server;

	public static int work(int i) throws Exception {
		// never accepted: the connection waits in the backlog
		new Socket(server.getInetAddress(), server.getLocalPort()).close();
		return i + 1;
	}

	public static void main(String[] args) throws Exception {
		Class.forName("java.sql.Connection");
		server = new ServerSocket(0, 1000, InetAddress.getLoopbackAddress());
		System.out.println(STARTED);
		for (long end = System.currentTimeMillis() + 120000; System.currentTimeMillis() < end; Thread.sleep(200)) {
			try {
				// the agent's classes load from the boot class path; attaching, the JVM puts the jar on
				// the class path first, so a plain forName could load a second copy
				Object secu = Class.forName("valvadex.agent.SecurityMaster", true, null).getMethod("getInstance").invoke(null);
				secu.getClass().getField("PCODE").setLong(secu, 1234L);
			} catch (ClassNotFoundException e) {
			}
			work(1);
		}
	}
}
