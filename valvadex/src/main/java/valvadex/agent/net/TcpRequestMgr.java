/*
 * Buffers outgoing packs in a two-lane RequestDoubleQueue for three threads that start when the
 * single shared instance is created. Ordinary packs enter the first lane through add and profile
 * packs enter the second through addProfile. A rejected put is counted in sendDropped1 or
 * sendDropped2, and logSelf reports the sum of both into a CounterPack1. Lane capacities come from
 * Configure and are applied again whenever the registered ConfObserver callback runs.
 */
package valvadex.agent.net;

import valvadex.agent.Configure;
import valvadex.lang.conf.ConfObserver;
import valvadex.lang.pack.AbstractPack;
import valvadex.lang.pack.CounterPack1;
import valvadex.util.RequestDoubleQueue;
import valvadex.util.ThreadUtil;

public class TcpRequestMgr {

	private static TcpRequestMgr instance;

	public static synchronized TcpRequestMgr getInstance() {
		if (instance == null)
			instance = new TcpRequestMgr();
		return instance;
	}

	/**
	 * One queued send request: the flag narrowed to a byte, whether to flush after writing, and
	 * the pack.
	 */
	static class Data {
		byte flag;
		AbstractPack pack;
		public boolean flush;

		public Data(byte flag, boolean flush, AbstractPack pack) {
			this.flag = flag;
			this.pack = pack;
			this.flush = flush;
		}
	}
	protected Configure conf = Configure.getInstance();
	/**
	 * conf is declared above this line so that it is already set when this initializer reads the
	 * two lane sizes.
	 */
	protected RequestDoubleQueue<Data> queue = new RequestDoubleQueue<TcpRequestMgr.Data>(conf.net_send_queue1_size,
			conf.net_send_queue2_size);

	public long sendDropped1, sendDropped2;

	public long seq = 1, returnSeq;
	public long sendBytes, sendPack;

	public void add(int flag, boolean flush, CounterPack1 p) {
		// The waiting count is raised before the put and lowered again if put1 rejects the item,
		// so a dropped pack does not stay counted as waiting.
		CounterPack1.TRACE_WAITING_PACK_COUNT++;

		boolean ok = queue.put1(new Data((byte) flag, flush, p));
		if (!ok) {
			CounterPack1.TRACE_WAITING_PACK_COUNT--;
			sendDropped1++;
		}
	}

	public void add(int flag, boolean flush, AbstractPack p) {
		boolean ok = queue.put1(new Data((byte) flag, flush, p));
		if (!ok) {
			sendDropped1++;
		}
	}

	/**
	 * When put2 rejects and Configure.NO_DROP_PACK is set, the caller blocks and retries every 10
	 * ms until the second lane accepts; otherwise the pack is counted in sendDropped2.
	 */
	public void addProfile(int flag, boolean flush, AbstractPack p) {

		boolean ok = queue.put2(new Data((byte) flag, flush, p));

		if (!ok) {
			if (Configure.NO_DROP_PACK) {
				while (!queue.put2(new Data((byte) flag, flush, p))) {
					ThreadUtil.sleep(10);
				}
			} else {
				sendDropped2++;
			}
		}
	}

	/**
	 * Reports the drops from both lanes without resetting them, while zeroing sendBytes and
	 * sendPack.
	 */
	public void logSelf(CounterPack1 cp) {
		cp.pack_dropped = sendDropped1 + sendDropped2;
		sendBytes = 0;
		sendPack = 0;
	}

	/**
	 * The thread fields below are initialized before this body runs, despite their later position
	 * in the source.
	 */
	public TcpRequestMgr() {

		receiver.start();
		sender.start();
		sender2.start();
	
		
		receiver.setName("ValvaDex-Net-Receiver");
		sender.setName("ValvaDex-Net-Sender1");
		sender2.setName("ValvaDex-Net-Sender2");
		queue.setCapacity(conf.net_send_queue1_size,conf.net_send_queue2_size);
		ConfObserver.add("TcpRequestMgr", new Runnable() {
			public void run() {
				queue.setCapacity(conf.net_send_queue1_size,conf.net_send_queue2_size);
			}
		});
	}

	final Thread sender = new Sender();
	final Thread sender2 = new Sender();
	final Thread receiver = new Receiver();

	public int getSizeQue1() {

		return queue.size1();
	}


}
