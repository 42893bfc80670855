/*
 * Keeps the agent's single TCP connection to the server open from its own daemon thread. run
 * retries open with growing waits, then checks every 5 seconds and closes the socket when shutdown
 * is set or a reset counter in Configure changes. open connects, optionally asks the server for an
 * oname, and performs a key exchange whose reply is passed to CypherConf. Only after that exchange
 * does open publish din, dout and socket. send and sendOneWay frame payloads and share sendLock
 * for writes, read parses one inbound frame, and any failure in these three calls close, which
 * isOpen and run then observe.
 */
package valvadex.agent.net;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.agent.conf.CypherConf;
import valvadex.agent.util.OidUtil;
import valvadex.io.DataIOException;
import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.util.AnsiPrint;
import valvadex.util.ArrayUtil;
import valvadex.util.FileUtil;
import valvadex.util.HashUtil;
import valvadex.util.IPUtil;
import valvadex.util.StringUtil;
import valvadex.util.SysJMX;
import valvadex.util.SystemUtil;
import valvadex.util.ThreadUtil;

public class TcpSession extends Thread {

	private static TcpSession worker;

	/**
	 * Creates, names and starts the daemon thread on the first call; later calls return the same
	 * instance.
	 */
	public static synchronized TcpSession getInstance() {
		if (worker == null) {
			worker = new TcpSession();
			worker.setName("ValvaDex-TcpSession");
			worker.setDaemon(true);
			worker.start();
		}
		return worker;
	}

	private final Object closeLock = new Object();

	/**
	 * closeLock lets concurrent callers from send, read and run release the streams one at a time;
	 * a later call finds all three fields null and returns at once.
	 */
	public void close() {
		synchronized (closeLock) {
			if (din == null && dout == null && socket == null) {
				return;
			}
			// The closed-connection message is logged only when an input stream exists, which open
			// sets only after a successful key exchange.
			if (din != null) {
				Logger
						.println(
								"TcpClose",
								AnsiPrint.red("The ValvaDex Connection is closed: pcode=" + secuMaster.PCODE + " oid="
										+ secuMaster.OID + " oname=" + System.getProperty("valvadex.oname")));
			}
			last_connected_time = 0;
			FileUtil.close(din);
			FileUtil.close(dout);
			FileUtil.close(socket);
			socket = null;
			din = null;
			dout = null;
		}
	}

	public boolean isOpen() {
		return socket != null;
	}

	protected Socket socket = null;
	DataInputX din = null;
	DataOutputX dout = null;
	public boolean newly_opened = false;

	public static long last_connected_time = 0;

	/**
	 * The hardware address lookup is skipped on Java 1.4 and 1.5, and it is turned off for good
	 * after the first lookup that throws.
	 */
	protected static boolean okMacAddress = !(SystemUtil.IS_JAVA_1_4 || SystemUtil.IS_JAVA_1_5);

	/**
	 * These are snapshots of the Configure reset counters; open and run compare them with the live
	 * values to detect a requested reset.
	 */
	private static int auto_oname_reset = Configure.getInstance().auto_oname_reset;
	public static int valvadex_name_reset = Configure.getInstance().valvadex_name_reset;

	/**
	 * Returns true at once if already open; with a PCODE of 0, or while
	 * Configure.TCP_SESSION_ALLOWED is false, no connection is attempted.
	 */
	public boolean open() {
		if (isOpen()) {
			return true;
		}
		if (secuMaster.PCODE == 0)
			return false;
		
		
		if(!Configure.TCP_SESSION_ALLOWED)
			return false;
 
		final String host = conf.getValvadexServerHost();
		final int port = conf.valvadex_server_port;
		final int connection_timeout = conf.tcp_connection_timeout;
		final int so_timeout = conf.tcp_so_timeout;

		Socket conn = new Socket();
		try {
			conn.connect(new InetSocketAddress(InetAddress.getByName(host), port), connection_timeout);
			DataInputX in = new DataInputX(new BufferedInputStream(conn.getInputStream()));
			DataOutputX out = new DataOutputX(new BufferedOutputStream(conn.getOutputStream()));
			InetAddress local = conn.getLocalAddress();
			String localAddr = local.getHostAddress();

			// auto oname
			if (Configure.getInstance().auto_oname_enabled) {
				String oname = System.getProperty("valvadex.oname");
				// The server oname is requested only when no oname property is set and the reset
				// counter matches its snapshot; this exchange uses auto_oname_so_timeout.
				if (StringUtil.isEmpty(oname) && auto_oname_reset == conf.auto_oname_reset) {
					conn.setSoTimeout(conf.auto_oname_so_timeout);
					prepareAutoOnameByServer(in, out, localAddr);
					auto_oname_reset = conf.auto_oname_reset;

				}
			}

			// The normal read timeout replaces the auto-oname timeout before the key exchange
			// begins.
			conn.setSoTimeout(so_timeout);

			int mac = 0;
			try {
				if (okMacAddress) {
					NetworkInterface netif = NetworkInterface.getByInetAddress(local);
					if (netif != null) {
						byte macBytes[] = netif.getHardwareAddress();
						// The MAC is hashed to an int for decideAgentOnameOid; it stays 0 when
						// there is no interface or no hardware address.
						mac = macBytes == null ? 0 : HashUtil.hash(macBytes);
					}
				}
			} catch (Throwable t) {
				okMacAddress = false;
			}

			// A changed valvadex_name_reset clears the name, oname and oid properties so
			// decideAgentOnameOid derives them again; refreshing the snapshot makes this happen
			// once per change.
			if (valvadex_name_reset != Configure.getInstance().valvadex_name_reset) {
				try {
					System.clearProperty("valvadex.name");
					System.clearProperty("valvadex.oname");
					System.clearProperty("valvadex.oid");
				} catch (Throwable t) {
				}
				valvadex_name_reset = Configure.getInstance().valvadex_name_reset;
			}
			secuMaster.decideAgentOnameOid(localAddr, mac);
			try {
				out.write(keyReset());
				out.flush();
			} catch (DataIOException ie) {
				Logger.println("TcpOpen", 10, "fail to reset the tcp session key " + host + ":" + port, ie);
				FileUtil.close(conn);
				close();
				return false;
			}
			// The reply must echo this agent's PCODE and OID; otherwise the new socket is closed
			// and the fields stay unset.
			byte[] data = readKeyReset(in);
			if (ArrayUtil.isEmpty(data)) {
				FileUtil.close(in);
				FileUtil.close(out);
				FileUtil.close(conn);
				return false;
			}

			CypherConf.updateNetCypherKey(data);

			// socket is assigned last, so once isOpen reports true, din and dout are already set.
			din = in;
			dout = out;
			socket = conn;
			newly_opened = true;
			Logger
					.println(
							"TcpOpen",
							AnsiPrint.green("The ValvaDex Connection is open: " + host + ":" + port + " pcode="
									+ secuMaster.PCODE + " oid=" + secuMaster.OID + " oname="
									+ System.getProperty("valvadex.oname")));
			connection_localport = conn.getLocalPort();
			// The receive clock starts at the moment of connection, so getLastRecvTime counts from
			// here until the first frame arrives.
			lastReceiveTime = last_connected_time = System.currentTimeMillis();

			return true;

		} catch (Throwable e) {
			connection_localport = 0;
			Logger.println("TcpOpen", 5, e.getMessage() + " " + host + ":" + port);
			// the new socket is not yet stored in the field, so close() would not release it
			FileUtil.close(conn);
			close();
		}
		return false;
	}

	/**
	 * Sends a code -4 frame that carries the oname prefix and the local address as an int,
	 * encrypted when cypher_level is above 0. Any placeholders in braces are filled in by OidUtil.
	 * The reply payload becomes the oname property. trkey puts 1 and cypher_level/8 into its first
	 * two bytes; for level 128 these bytes are {1, 16, 0, 0}. A DataIOException is rethrown as its
	 * cause.
	 */
	private void prepareAutoOnameByServer(DataInputX in, DataOutputX out, String localAddr) throws Throwable {
		try {
			String auto_oname_prefix = conf.auto_oname_prefix;
			if (auto_oname_prefix.indexOf("{") >= 0) {
				OidUtil ou = new OidUtil();
				ou.setIp(localAddr);
				ou.setHostName(SysJMX.getHostName());
				ou.setCmd(System.getProperty("sun.java.command"));
				auto_oname_prefix = ou.mkOname(conf.auto_oname_prefix);
			}

			DataOutputX pout = new DataOutputX();
			pout.writeText(auto_oname_prefix);
			pout.writeInt(IPUtil.toInt(localAddr));

			byte[] msg = pout.toByteArray();
			if (conf.cypher_level > 0) {
				msg = secuMaster.cypher.encrypt(msg);
			}

			int trkey = 0;
			if (conf.cypher_level == 0) {
				trkey = 0;
			} else {
				final byte b0 = (byte) 1;
				final byte b1 = (byte) (conf.cypher_level / 8);
				trkey = DataInputX.toInt(new byte[] { b0, b1, (byte) 0, (byte) 0 }, 0);
			}

			out.writeByte(1);
			out.writeByte(-4);
			out.writeLong(secuMaster.PCODE);
			out.writeInt(0);
			out.writeInt(trkey);
			out.writeIntBytes(msg);

			out.flush();

			in.readByte();
			in.readByte();
			in.readLong();
			long oid = in.readInt();
			in.readInt();
			byte[] data = in.readIntBytes(READ_MAX);
			if (conf.cypher_level > 0) {
				data = secuMaster.cypher.decrypt(data, 0, data.length);
			}
			String oname = new DataInputX(data).readText();
			System.setProperty("valvadex.oname", oname);
			System.setProperty("valvadex.autoname", "true");
			Logger.info("TcpPre", "AUTO ONAME : " + oname);

		} catch (DataIOException e) {
			throw e.getCause();
		}
	}

	/**
	 * Polls every 100 ms with no time limit, so the caller blocks until some call to open
	 * succeeds.
	 */
	public void waitForConnection() {
		while (!isOpen()) {
			ThreadUtil.sleep(100);
		}
	}

	@Override
	public void run() {
		Configure conf = Configure.getInstance();
		while (true) {
			// While shutdown is set, the session is closed and the loop idles in steps of 5
			// seconds.
			if (conf.shutdown) {
				if (isOpen()) {
					close();
				}
				ThreadUtil.sleep(5000);
				continue;
			}

			/**
			 * try open connection up to 5 times, 1 second interval
			 */
			for (int i = 0; i < 5; i++) {
				if (isOpen())
					break;
				if (open() == false) {
					ThreadUtil.sleep(1000);
				}
			}

			/**
			 * try open connection up to 30 times, 5 seconds interval
			 */
			for (int i = 0; i < 30; i++) {
				if (isOpen())
					break;
				if (open() == false) {
					ThreadUtil.sleep(5000);
				}
			}
			/**
			 * try open connection 30 sec interval
			 */
			while (isOpen() == false) {
				if (open() == false) {
					ThreadUtil.sleep(30000);
				}
			}

			/**
			 * check every 5 sec is connected
			 */
			auto_oname_reset = conf.auto_oname_reset;
			// The snapshots are refreshed after each successful open, so only counter changes made
			// while connected trigger the closes below.
			valvadex_name_reset = conf.valvadex_name_reset;

			while (isOpen() && !conf.shutdown) {
				ThreadUtil.sleep(5000);
				// A changed auto_oname_reset clears the oname property when auto naming is on and
				// closes the socket, which sends the outer loop back to reconnecting.
				if (conf.auto_oname_reset != auto_oname_reset) {
					if (Configure.getInstance().auto_oname_enabled) {
						try {
							System.clearProperty("valvadex.oname");
						} catch (Throwable t) {
						}
					}
					close();
				}
				if (valvadex_name_reset != conf.valvadex_name_reset) {
					close();
				}
			}
		}
	}

	/**
	 * Reads a reply frame: two skipped bytes, pcode, oid, an ignored int, and a payload of at most
	 * 1024 bytes. The payload is returned only when pcode and oid match SecurityMaster; otherwise
	 * the result is null.
	 */
	protected byte[] readKeyReset(DataInputX in) {

		in.readByte();
		in.readByte();
		long pcode = in.readLong();
		long oid = in.readInt();
		in.readInt();
		byte[] data = in.readIntBytes(1024);

		if (pcode == SecurityMaster.getInstance().PCODE && oid == SecurityMaster.getInstance().OID) {
			return data;
		}
		return null;
	}

	/**
	 * Builds the request: "hello", the oname and the IP, encrypted when cypher_level is above 0.
	 * The second header byte is -1 for level 128 and -3 otherwise. Only the -3 form builds a
	 * trkey, in the same way as prepareAutoOnameByServer, so levels 0 and 128 both send 0.
	 */
	protected byte[] keyReset() {
		Configure conf = Configure.getInstance();
		SecurityMaster secu = SecurityMaster.getInstance();

		byte[] msg = new DataOutputX().writeText("hello").writeText(secu.ONAME).writeInt(secu.IP).toByteArray();

		if (conf.cypher_level > 0) {
			msg = secu.cypher.encrypt(msg);
		}

		DataOutputX out = new DataOutputX();

		out.writeByte(1);
		int trkey = 0;
		if (conf.cypher_level == 128) {
			out.writeByte(-1);
		} else {
			out.writeByte(-3);

			if (conf.cypher_level == 0) {
				trkey = 0;
			} else {
				final byte b0 = (byte) 1;
				final byte b1 = (byte) (conf.cypher_level / 8);
				trkey = DataInputX.toInt(new byte[] { b0, b1, (byte) 0, (byte) 0 }, 0);
			}
		}

		out.writeLong(SecurityMaster.getInstance().PCODE);
		out.writeInt(SecurityMaster.getInstance().OID);

		out.writeInt(trkey);
		out.writeIntBytes(msg);
		out.flush();

		return out.toByteArray();
	}

	protected final Object sendLock = new Object();
	public static int connection_localport = 0;

	/**
	 * The whole frame is built in memory first, so only the write and the optional flush hold
	 * sendLock; this keeps frames from concurrent callers from mixing on dout. The frame is byte
	 * 1, code, PCODE, OID, CypherConf.TRANSFER_KEY, then the payload. A null dout returns false
	 * without closing, while any thrown error closes the session.
	 */
	public boolean send(byte code, boolean flush, short packType, byte[] b) {
		try {
			if (dout == null) {
				return false;
			}

			DataOutputX out = new DataOutputX();
			out.writeByte(1);
			out.writeByte(code);
			out.writeLong(secuMaster.PCODE);
			out.writeInt(secuMaster.OID);
			out.writeInt(CypherConf.TRANSFER_KEY);
			out.writeIntBytes(b);

			synchronized (sendLock) {
				dout.write(out.toByteArray());
				if (flush)
					dout.flush();
			}
			return true;
		} catch (OutOfMemoryError t) {
			Logger.println("TcpSend", 10, t.getMessage());
		} catch (Throwable t) {
			Logger.println("TcpSend", 10, t);
		}
		close();
		return false;
	}

	/**
	 * Uses its own header: byte 10, byte 0, the given pcode and conf.accessKeyHash in place of the
	 * OID and transfer key. Locking and failure handling are the same as in send.
	 */
	public boolean sendOneWay(long pcode, byte[] b, boolean flush) {
		try {
			if (dout == null) {
				return false;
			}

			DataOutputX out = new DataOutputX();
			out.writeByte(10);
			out.writeByte(0);
			out.writeLong(pcode);
			out.writeLong(conf.accessKeyHash);
			out.writeIntBytes(b);

			synchronized (sendLock) {
				dout.write(out.toByteArray());
				if (flush)
					dout.flush();
			}

			return true;
		} catch (Throwable t) {
			Logger.println("TcpOneWay", 10, t);
		}
		close();
		return false;
	}

	public static long lastReceiveTime = System.currentTimeMillis();
	/**
	 * This is the payload limit passed to readIntBytes: 8 * 1024 * 1024 = 8,388,608 bytes.
	 */
	final static int READ_MAX = 8 * 1024 * 1024;

	public static long getLastRecvTime() {
		return System.currentTimeMillis() - lastReceiveTime;
	}

	Configure conf = Configure.getInstance();
	SecurityMaster secuMaster = SecurityMaster.getInstance();
	/**
	 * read returns this single shared object every time it has no usable frame.
	 */
	static TcpReturn empty = new TcpReturn();

	/**
	 * Without an input stream, read sleeps 10 ms and returns empty, so a polling caller does not
	 * spin. A frame with a different pcode or oid still updates lastReceiveTime but is discarded.
	 * Any read failure is logged according to its cause and closes the session.
	 */
	public TcpReturn read() {
		try {
			if (din == null) {
				ThreadUtil.sleep(10);
				return empty;
			}

			TcpReturn out = new TcpReturn();
			din.readByte();
			out.code = din.readByte();
			long pcode = din.readLong();
			long oid = din.readInt();
			out.transfer_key = din.readInt();
			out.data = din.readIntBytes(READ_MAX);

			lastReceiveTime = System.currentTimeMillis();

			if (pcode == secuMaster.PCODE && oid == secuMaster.OID) {
				return out;
			}

			return empty;

		} catch (DataIOException e) {
			Throwable c = e.getCause();
			if (c == null) {
				Logger.println("TcpRead", 5, "read " + e);
			} else if (c instanceof IOException) {
				// For IO causes, the log adds the time since the last received frame.
				Logger.println("TcpRead", 5, "read " + c + " recvtime=" + getLastRecvTime());
			} else {
				Logger.println("TcpRead", 5, "read " + c, c);
			}
		} catch (Throwable t) {
			Logger.println("TcpRead", 5, "read ", t);
		}
		close();
		return empty;
	}
}
