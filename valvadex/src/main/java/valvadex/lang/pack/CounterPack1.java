package valvadex.lang.pack;

import java.util.Enumeration;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.PKIND;
import valvadex.lang.POID;
import valvadex.lang.value.MapValue;
import valvadex.util.IntEnumer;
import valvadex.util.IntIntMap;
import valvadex.util.IntKeyLinkedMap;
import valvadex.util.LinkedMap;

/**
 * One realtime interval of agent counters, filled by the counter tasks.
 */
public class CounterPack1 extends AbstractPack {
	// Counter packs queued but not yet sent.
	public static int TRACE_WAITING_PACK_COUNT;

	public static class TxMeter {
		public long time;
		public int count, error;
		// Active transactions per severity slot, as in active_tx_slice.
		public short[] acts;
	}

	public long collect_interval_ms, pack_dropped, starttime;
	public int duration, pid, containerKey, metering;
	public String host_ip;
	public int service_count, service_error, apdex_satisfied, apdex_tolerated, apdex_total;
	public long service_time_sum;
	public double time_sqr_sum;
	public float tx_dbc_time, tx_sql_time, tx_httpc_time, arrival_rate, tps;
	public int resp_time, resp90, resp95, active_tx_count;
	// active_tx_slice: normal, yellow, red; active_stat: other, sql, httpc, db opening, socket connecting.
	public short[] active_tx_slice, active_stat;
	public IntKeyLinkedMap<TxMeter> txcaller_oid_meter;
	public LinkedMap<PKIND, TxMeter> txcaller_group_meter;
	public LinkedMap<POID, TxMeter> txcaller_poid_meter;
	public TxMeter txcaller_unknown;
	public int proc_fd, proc_fd_max, gc_count, gc_oldgen_count;
	public long gc_time_sum, heap_tot, heap_use, heap_max, heap_perm;
	public int heap_pending_finalization;
	public long thread_total_started;
	public int thread_count, thread_daemon, thread_peak_count, threadpool_activeCount, threadpool_queueSize;
	// Pool name hash to active and idle connections.
	public IntIntMap db_num_active, db_num_idle;
	public float cpu, cpu_sys, cpu_usr, cpu_wait, cpu_steal, cpu_irq, cpu_proc, disk, mem, swap;
	public MapValue extra;

	public short getPackType() {
		return PackEnum.COUNTER;
	}

	/**
	 * After the plain fields: each caller map as a count and key-meter pairs, the unknown caller
	 * behind a presence byte, then each pool map as a count (-1 for null) and key-value pairs.
	 */
	public void write(DataOutputX o) {
		super.write(o);
		// A null map is written as count 0 and reads back as null, just like an empty one.
		o.writeInt(txcaller_oid_meter == null ? 0 : txcaller_oid_meter.size());
		for (IntEnumer en = txcaller_oid_meter == null ? null : txcaller_oid_meter.keys(); en != null
				&& en.hasMoreElements();) {
			int k = en.nextInt();
			o.writeInt(k);
			FieldCodec.write(o, txcaller_oid_meter.get(k));
		}
		o.writeInt(txcaller_group_meter == null ? 0 : txcaller_group_meter.size());
		for (Enumeration<PKIND> en = txcaller_group_meter == null ? null : txcaller_group_meter.keys(); en != null
				&& en.hasMoreElements();) {
			PKIND k = en.nextElement();
			// Each key is written before its meter, the order read expects.
			o.writeLong(k.pcode).writeInt(k.okind);
			FieldCodec.write(o, txcaller_group_meter.get(k));
		}
		o.writeInt(txcaller_poid_meter == null ? 0 : txcaller_poid_meter.size());
		for (Enumeration<POID> en = txcaller_poid_meter == null ? null : txcaller_poid_meter.keys(); en != null
				&& en.hasMoreElements();) {
			POID k = en.nextElement();
			o.writeLong(k.pcode).writeInt(k.oid);
			FieldCodec.write(o, txcaller_poid_meter.get(k));
		}
		// 1 means a meter follows and 0 means none; read treats any nonzero byte as present.
		o.writeByte(txcaller_unknown == null ? 0 : 1);
		if (txcaller_unknown != null) {
			FieldCodec.write(o, txcaller_unknown);
		}
		// Pool maps keep null apart from empty: null is written as -1 and an empty map as 0.
		writeIntMap(o, db_num_active);
		writeIntMap(o, db_num_idle);
	}

	// An empty caller map reads back as null, as the counter tasks leave it.
	public void read(DataInputX in) {
		super.read(in);
		// Reads must follow the write order field for field. A count of 0 or less reads no
		// entries.
		for (int n = in.readInt(); n > 0; n--) {
			if (txcaller_oid_meter == null) {
				txcaller_oid_meter = new IntKeyLinkedMap<TxMeter>();
			}
			// Java evaluates arguments left to right, so the key is read before its meter,
			// matching write.
			txcaller_oid_meter.put(in.readInt(), readMeter(in));
		}
		for (int n = in.readInt(); n > 0; n--) {
			if (txcaller_group_meter == null) {
				txcaller_group_meter = new LinkedMap<PKIND, TxMeter>();
			}
			// pcode is read before okind, the same order write uses.
			txcaller_group_meter.put(new PKIND(in.readLong(), in.readInt()), readMeter(in));
		}
		for (int n = in.readInt(); n > 0; n--) {
			if (txcaller_poid_meter == null) {
				txcaller_poid_meter = new LinkedMap<POID, TxMeter>();
			}
			txcaller_poid_meter.put(new POID(in.readLong(), in.readInt()), readMeter(in));
		}
		txcaller_unknown = in.readByte() == 0 ? null : readMeter(in);
		db_num_active = readIntMap(in);
		db_num_idle = readIntMap(in);
	}

	private static TxMeter readMeter(DataInputX in) {
		TxMeter m = new TxMeter();
		FieldCodec.read(in, m);
		return m;
	}

	private static void writeIntMap(DataOutputX o, IntIntMap m) {
		o.writeInt(m == null ? -1 : m.size());
		for (IntEnumer en = m == null ? null : m.keys(); en != null && en.hasMoreElements();) {
			int k = en.nextInt();
			o.writeInt(k).writeInt(m.get(k));
		}
	}

	private static IntIntMap readIntMap(DataInputX in) {
		int n = in.readInt();
		// A count of -1 gives null. A count of 0 gives an empty map, so empty and null survive the
		// round trip.
		IntIntMap m = n < 0 ? null : new IntIntMap(7, 1.0f);
		for (; n > 0; n--) {
			m.put(in.readInt(), in.readInt());
		}
		return m;
	}
}
