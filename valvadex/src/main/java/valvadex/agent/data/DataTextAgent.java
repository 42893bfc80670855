/*
 * Background daemon thread that batches hash-to-text records into TextPacks and sends them. Each
 * HashedData keeps a bounded set of hashes it has already queued, so a given text is normally
 * enqueued once per type. Records go into a bounded RequestQueue; run drains it into bufferPack
 * and sends when about 100 KB of text has piled up, after 5 s while connected, or when the hour or
 * conf.text_reset changes. That last case also clears every sent set and runs the registered reset
 * callbacks, so all texts are sent again.
 */
package valvadex.agent.data;

import java.util.Enumeration;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.net.TcpSession;
import valvadex.agent.util.ThreadNameUtil;
import valvadex.lang.conf.ConfObserver;
import valvadex.lang.pack.TextPack;
import valvadex.util.DateUtil;
import valvadex.util.HashUtil;
import valvadex.util.IntKeyLinkedMap;
import valvadex.util.IntLinkedSet;
import valvadex.util.RequestQueue;
import valvadex.util.StringKeyLinkedMap;

public class DataTextAgent extends Thread {

	private static DataTextAgent instance;

	/**
	 * Synchronized lazy singleton, so only one thread is ever started; the first HashedData.add
	 * call starts it.
	 */
	public static synchronized DataTextAgent getInstance() {
		if (instance == null) {
			instance = new DataTextAgent();
			instance.setDaemon(true);
			DataTextAgent.instance.start();
			ThreadNameUtil.valvadex(instance);
		}
		return instance;
	}

	final Configure conf = Configure.getInstance();

	/**
	 * Field initializers run before this body, so queue already exists with capacity 200 and is
	 * resized here. The observer resizes it again whenever the configuration changes.
	 */
	public DataTextAgent() {
		queue.setCapacity(conf.text_queue_size);
		ConfObserver.add("DataTextAgent", new Runnable() {
			public void run() {
				queue.setCapacity(conf.text_queue_size);
			}
		});
	}

	private RequestQueue<TextPack.TextRec> queue = new RequestQueue<TextPack.TextRec>(200);

	long last_log;

	/**
	 * put returns false when the queue is full. The record is then lost, and the overflow message
	 * is logged at most once per 10 s.
	 */
	public void add(byte type, int hash, String text) {
		boolean ok = queue.put(new TextPack.TextRec(type, hash, text));
		if (!ok) {
			long now = System.currentTimeMillis();
			if (now - last_log >= 10000) {
				last_log = now;
				Logger.println("Overflow text-queue size=" + queue.size() + ", please increase \"conf.text_queue_size\"");
			}
		}
	}

	/**
	 * The put result is ignored here, so an SQL-parameter record dropped on overflow is not
	 * logged.
	 */
	public void add(byte type, int hash, int cipher, byte[] param1, byte[] param2) {
		queue.put(new TextPack.TextRec(type, hash, new TextPack.SqlParam(cipher, param1, param2)));

	}

	TextPack bufferPack = new TextPack();

	int bufferedLength = 0;
	/**
	 * 100 * 1024 = 102,400. bufferedLength counts text characters, not encoded bytes.
	 */
	static final int BUFFERED_MAX = 100 * 1024;

	/**
	 * Clearing the sent sets makes every HashedData queue each hash again on its next add. The
	 * named callbacks then run in table order.
	 */
	public void reset() {
		Enumeration<HashedData> hashedIter = DataTextAgent.hashedDataTable.values();
		while (hashedIter.hasMoreElements()) {
			hashedIter.nextElement().sent.clear();
		}
		Enumeration<Runnable> resetIter = DataTextAgent.resets.values();
		while (resetIter.hasMoreElements()) {
			resetIter.nextElement().run();
		}
	}

	/**
	 * Whole hours since the epoch; for example, 7,200,000 ms gives 2. A change in this value
	 * triggers the hourly reset.
	 */
	private long getHourUnit(long now) {
		return now / 3600000L;
	}

	public void run() {
		Configure conf = Configure.getInstance();
		int text_reset = conf.text_reset;
		long last_reset_timeunit = getHourUnit(DateUtil.now());

		for (;;) {
			// Waits at most 1 s and returns null on timeout, so the flush and reset checks below
			// still run while the queue is idle.
			TextPack.TextRec r = queue.get(1000);
			try {
				if (r != null) {
					bufferPack.records.add(r);
					bufferedLength += r.text.length();
					if (bufferedLength >= BUFFERED_MAX) {
						send();
					}
				}

				// 5초 이상 미 전송
				long now = DateUtil.now();
				// The 5 s flush applies only after a connection has been made and while text is
				// buffered. Otherwise last_sent keeps moving to now, so the 5 s count starts from
				// when both become true.
				if (TcpSession.last_connected_time > 0 && bufferedLength > 0) {
					if (now - last_sent >= 5000) {
						send();
					}
				} else {
					last_sent = now;
				}

				// 리셋 체크
				long today_reset_timeunit = getHourUnit(now);
				// A change of conf.text_reset forces a reset too. The buffer is sent first so its
				// records go out before the sent sets are cleared.
				if ((last_reset_timeunit != today_reset_timeunit) || (text_reset != conf.text_reset)) {
					// 리셋 시간이 되었다. 매 시간 새로 보낸다.
					last_reset_timeunit = today_reset_timeunit;
					text_reset = conf.text_reset;
					if (bufferedLength > 0) {
						send();
					}
					reset();
				}
			} catch (Throwable e) {
				// Any failure is stored with a timestamp in the system property
				// "valvadex.error.text", and the loop keeps running.
				System.setProperty("valvadex.error.text", DateUtil.timestamp() + " " + e);
			}
		}
	}

	long last_sent = DateUtil.now();

	private void send() {
		last_sent = DateUtil.now();
		// Zipping applies only when enabled and when at least 1024 characters are buffered.
		if (conf.text_zip_enabled && bufferedLength >= 1024) {
			DataPackSender.sendZip(bufferPack);
		} else {
			DataPackSender.sendText(bufferPack);
		}

		// 이전 것은 sent 처리된다.
		bufferPack = new TextPack();
		bufferPack.time = DateUtil.currentTime();
		bufferedLength = 0;
	}

	/**
	 * Maps each type byte to its HashedData. It is declared before the constants below, so it
	 * already exists when their constructors register in it; a second constant with the same type
	 * would replace the first.
	 */
	private static IntKeyLinkedMap<HashedData> hashedDataTable = new IntKeyLinkedMap<DataTextAgent.HashedData>();

	public static void append(byte type, int hash, String text) {
		// An unregistered type is ignored.
		HashedData hd = hashedDataTable.get(type);
		if (hd != null) {
			hd.add(hash, text);
		}
	}

	/**
	 * The second argument caps how many hashes each type's sent set keeps.
	 */
	public static HashedData DBC = new HashedData((byte) 3, 1000);
	public static HashedData METHOD = new HashedData((byte) 6, 5000);
	public static HashedData HTTPC_URL = new HashedData((byte) 4, 2000);
	public static HashedData HTTPC_HOST = new HashedData((byte) 10, 2000);
	public static HashedData ERROR = new HashedData((byte) 5, 1000);
	public static HashedData SERVICE = new HashedData((byte) 1, 10000);
	public static HashedData SQL = new HashedData((byte) 2, 2000);
	public static HashedData STACK = new HashedData((byte) 7, 20000);
	public static HashedData MESSAGE = new HashedData((byte) 11, 2000);
	public static HashedData USERAGENT = new HashedData((byte) 9, 1000);
	public static HashedData REFERER = new HashedData((byte) 8, 1000);
	public static HashedData LOGIN = new HashedData((byte) 18, 1000);
	public static HashedData SQL_PARAM = new HashedData((byte) 19, 1000);
	public static HashedData HTTP_DOMAIN = new HashedData((byte) 20, 1000);
	public static HashedData MTRACE_SPEC = new HashedData((byte) 53, 1000);
	public static HashedData MTRACE_CALLER_URL = new HashedData((byte) 54, 2000);
	
	public static HashedData NET_DISPLAY = new HashedData((byte) 48, 500);

	public static HashedData SPLIT_HTTP_HEADER = new HashedData((byte) 70, 2000);


	public static class HashedData {
		private byte type;
		private final IntLinkedSet sent;

		public HashedData(byte type, int n) {
			this.type = type;
			this.sent = new IntLinkedSet().setMax(n);
			hashedDataTable.put(type, this);
		}

		/**
		 * Returns true only when the hash is new. The hash is marked before queueing, so a record
		 * lost to queue overflow is not retried until the next reset.
		 */
		public boolean add(int hash, String text) {
			if (!sent.contains(hash)) {
				sent.put(hash);
				DataTextAgent.getInstance().add(type, hash, text);

				return true;
			}
			return false;
		}

		public boolean addOk(int hash, String text) {
			if (!sent.contains(hash)) {
				sent.put(hash);
				DataTextAgent.getInstance().add(type, hash, text);

				return true;
			}
			return false;
		}


		public void add(int hash, StackTraceElement text) {
			if (!sent.contains(hash)) {
				sent.put(hash);
				DataTextAgent.getInstance().add(type, hash, text.toString());
			}
		}

		public boolean addOk(int hash, StackTraceElement text) {
			if (sent.contains(hash) == false) {

				sent.put(hash);
				DataTextAgent.getInstance().add(type, hash, text.toString());
				return true;
			}
			return false;
		}


		public void add(int hash, int cipher, byte[] param1, byte[] param2) {
			if (!sent.contains(hash)) {

				sent.put(hash);
				DataTextAgent.getInstance().add(type, hash, cipher, param1, param2);

			}

		}
	}

	public static void addMethod(int fullname_hash, String fullname) {
		METHOD.add(fullname_hash, fullname);
	}

	public static void sendMethodAfterBoot() {
	}

	/**
	 * Bypasses every sent set, queuing the text on each call, and returns its hash.
	 */
	public static int send(byte type, String text) {
		int hash = HashUtil.hash(text);
		getInstance().add(type, hash, text);
		return hash;
	}

	/**
	 * Up to 20 named callbacks run on every reset; DbcUrlMap keeps up to 500 connection URLs by
	 * hash.
	 */
	public static StringKeyLinkedMap<Runnable> resets = new StringKeyLinkedMap<Runnable>().setMax(20);
	public static IntKeyLinkedMap<String> DbcUrlMap = new IntKeyLinkedMap<String>(1023, 1.0f).setMax(500);

	/**
	 * Queues the URL under the DBC type and, when the flag is on, under METHOD with the same hash.
	 */
	public static void dbc(int dbc_hash, String url) {
		DataTextAgent.DBC.add(dbc_hash, url);
		DbcUrlMap.put(dbc_hash, url);
		if (Configure.getInstance().trace_dbc_hash_method_enabled) {
			DataTextAgent.METHOD.add(dbc_hash, url);
		}
	}

}
