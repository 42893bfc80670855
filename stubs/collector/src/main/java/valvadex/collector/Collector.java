package valvadex.collector;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.AbstractPack;
import valvadex.lang.pack.PackEnum;
import valvadex.lang.pack.ParamPack;
import valvadex.lang.pack.ProfilePack;
import valvadex.lang.pack.TextPack;
import valvadex.lang.pack.ZipPack;
import valvadex.lang.step.Step;
import valvadex.util.FileUtil;
import valvadex.util.ThreadUtil;

/**
 * STAND-IN for the collector server, which cannot be had. It listens on loopback, answers the
 * agent's key-reset handshake, keeps an idle session open, prints one line per pack it receives,
 * and sends each line typed on its standard input to the connected agent as a command (config,
 * setconfig key=value, logfiles, log file, actx, actx txid, stack txid), printing the answer. Only
 * cypher_level 0 is understood.
 *
 * java -cp valvadex.agent.jar:valvadex-collector.jar valvadex.collector.Collector [port]
 */
public class Collector extends Thread {

	public static void main(String[] args) throws Exception {
		Collector c = new Collector(args.length > 0 ? Integer.parseInt(args[0]) : 6600, System.out);
		c.start();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			if (line.trim().length() > 0) {
				c.command(line.trim());
			}
		}
		c.join();
	}

	private final ServerSocket server;
	private final PrintStream out;
	private Socket socket;
	private DataOutputX dout;
	private long pcode, request;
	private int oid, transferKey;

	public Collector(int port, PrintStream out) throws Exception {
		this.server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
		this.out = out;
		setDaemon(true);
		setName("Collector");
		out.println("collector listening on " + server.getLocalSocketAddress());
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void run() {
		Thread idle = new Thread(this::keepIdle, "Collector-Idle");
		idle.setDaemon(true);
		idle.start();
		while (server.isClosed() == false) {
			try {
				Socket s = server.accept();
				dropAgent();
				socket = s;
				read(s);
			} catch (Throwable t) {
				out.println("connection ended: " + t);
			}
		}
	}

	/**
	 * The agent reads with tcp_so_timeout (60 s by default) and reconnects when nothing comes in
	 * that time, so an open session gets an empty text pack, which the agent reads and drops,
	 * every 20 seconds.
	 */
	private void keepIdle() {
		DataOutputX o = new DataOutputX();
		PackEnum.write(o, new TextPack());
		while (server.isClosed() == false) {
			ThreadUtil.sleep(20000);
			synchronized (this) {
				try {
					if (dout != null) {
						frame(dout, (byte) 0, o.toByteArray());
					}
				} catch (Throwable t) {
					// the read loop reports the connection's end
				}
			}
		}
	}

	/**
	 * Closes the agent's connection; the agent is expected to open a new one.
	 */
	public synchronized void dropAgent() {
		FileUtil.close(socket);
		socket = null;
		dout = null;
	}

	public void close() {
		FileUtil.close(server);
		dropAgent();
	}

	private void read(Socket s) throws Exception {
		DataInputX in = new DataInputX(new BufferedInputStream(s.getInputStream()));
		DataOutputX o = new DataOutputX(new BufferedOutputStream(s.getOutputStream()));
		for (;;) {
			byte version = in.readByte();
			byte code = in.readByte();
			long pc = in.readLong();
			if (version == 10) {
				in.readLong();
				print(PackEnum.read(new DataInputX(in.readIntBytes(DataInputX.MAX))));
				continue;
			}
			int id = in.readInt();
			int trkey = in.readInt();
			byte[] body = in.readIntBytes(DataInputX.MAX);
			if (code == -3 || code == -1) {
				DataInputX msg = new DataInputX(body);
				out.println("handshake pcode=" + pc + " oid=" + id + " " + msg.readText() + " oname=" + msg.readText());
				byte[] key = new byte[4];
				new java.util.Random().nextBytes(key);
				synchronized (this) {
					pcode = pc;
					oid = id;
					transferKey = DataInputX.toInt(key, 0);
					frame(o, code, key);
					dout = o;
				}
			} else if (code == -4) {
				String prefix = new DataInputX(body).readText();
				out.println("auto name asked: " + prefix);
				frame(o, code, new DataOutputX().writeText(prefix + "-" + s.getPort()).toByteArray());
			} else {
				print(PackEnum.read(new DataInputX(body)));
			}
		}
	}

	private synchronized void frame(DataOutputX o, byte code, byte[] body) {
		o.writeByte(1).writeByte(code).writeLong(pcode).writeInt(oid).writeInt(transferKey).writeIntBytes(body);
		o.flush();
	}

	/**
	 * Sends one command line to the connected agent: the first word names it, word=value pairs
	 * become its arguments, and for log the next word is the file.
	 */
	public synchronized void command(String line) {
		if (dout == null) {
			out.println("no agent connected");
			return;
		}
		String[] words = line.split("\\s+");
		ParamPack p = new ParamPack();
		p.id = words[0];
		p.request = ++request;
		for (int i = 1; i < words.length; i++) {
			int eq = words[i].indexOf('=');
			if (eq > 0) {
				p.map.put(words[i].substring(0, eq), words[i].substring(eq + 1));
			} else if ("log".equals(p.id)) {
				p.map.put("file", words[i]);
				p.map.put("endpos", -1);
				p.map.put("length", 64 * 1024);
			} else {
				p.map.put("txid", words[i]);
			}
		}
		DataOutputX o = new DataOutputX();
		PackEnum.write(o, p);
		frame(dout, (byte) 0, o.toByteArray());
	}

	private void print(AbstractPack p) throws Exception {
		if (p instanceof ZipPack) {
			ZipPack z = (ZipPack) p;
			byte[] b = z.gzip ? FileUtil.readAll(new GZIPInputStream(new ByteArrayInputStream(z.records))) : z.records;
			DataInputX in = new DataInputX(b);
			for (int i = 0; i < z.count; i++) {
				print(PackEnum.read(in));
			}
		} else if (p instanceof TextPack) {
			for (TextPack.TextRec r : ((TextPack) p).records) {
				out.println("text type=" + r.type + " hash=" + r.hash + " text=" + r.text);
			}
		} else if (p instanceof ProfilePack) {
			ProfilePack pp = (ProfilePack) p;
			Step[] steps = Step.toSteps(pp.steps);
			out.println("profile service=" + pp.transaction.service + " elapsed=" + pp.transaction.elapsed + " steps="
					+ (steps == null ? 0 : steps.length) + " " + fields(pp.transaction));
		} else if (p instanceof ParamPack && ((ParamPack) p).request > 0) {
			ParamPack pp = (ParamPack) p;
			out.println("answer " + pp.id + " #" + pp.request + " " + pp.map);
		} else {
			out.println(p.getClass().getSimpleName() + " " + fields(p));
		}
	}

	private static String fields(Object o) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (Field f : o.getClass().getFields()) {
			if (Modifier.isStatic(f.getModifiers()) == false && f.get(o) != null) {
				Object v = f.get(o);
				String s = v instanceof int[] ? Arrays.toString((int[]) v)
						: v instanceof short[] ? Arrays.toString((short[]) v) : String.valueOf(v);
				sb.append(f.getName()).append('=').append(s).append(' ');
			}
		}
		return sb.toString().trim();
	}
}
