package valvadex.agent.counter.meter;

import valvadex.agent.Configure;
import valvadex.lang.PKIND;
import valvadex.lang.POID;
import valvadex.util.IntKeyLinkedMap;
import valvadex.util.LinkedMap;

/**
 * Active transactions of one counter pass by caller, per severity slot as in active_tx_slice; and
 * count and time so far of their outgoing calls by host and SQL by connection.
 */
public class MeterActiveX {
	private static MeterActiveX instance;

	public static synchronized MeterActiveX getInstance() {
		if (instance == null) {
			instance = new MeterActiveX();
			instance.reinit();
		}
		return instance;
	}

	public IntKeyLinkedMap<short[]> statByOid;
	public LinkedMap<PKIND, short[]> statByGroup;
	public LinkedMap<POID, short[]> statByPoid;
	public short[] unknown;
	public IntKeyLinkedMap<long[]> httpc, sql;

	public void reinit() {
		statByOid = new IntKeyLinkedMap<short[]>() {
			protected short[] create(int k) {
				return new short[3];
			}
		}.setMax(307);
		statByGroup = new LinkedMap<PKIND, short[]>() {
			protected short[] create(PKIND k) {
				return new short[3];
			}
		}.setMax(307);
		statByPoid = new LinkedMap<POID, short[]>() {
			protected short[] create(POID k) {
				return new short[3];
			}
		}.setMax(307);
		unknown = new short[3];
		httpc = newTime();
		sql = newTime();
	}

	private static IntKeyLinkedMap<long[]> newTime() {
		return new IntKeyLinkedMap<long[]>() {
			protected long[] create(int k) {
				return new long[2];
			}
		}.setMax(307);
	}

	// keyed as MeterService keys the finished ones
	public void addTx(long pcode, int okind, int oid, int div) {
		if (oid == 0)
			unknown[div]++;
		else if (pcode == Configure.PCODE)
			statByOid.intern(oid)[div]++;
		else
			statByPoid.intern(new POID(pcode, oid))[div]++;
		if (oid != 0 && okind != 0)
			statByGroup.intern(new PKIND(pcode, okind))[div]++;
	}

	public void addHttpc(int host, int time) {
		long[] v = httpc.intern(host);
		v[0]++;
		v[1] += time;
	}

	public void addSql(int dbc, int time) {
		long[] v = sql.intern(dbc);
		v[0]++;
		v[1] += time;
	}
}
