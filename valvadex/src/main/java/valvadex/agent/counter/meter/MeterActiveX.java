package valvadex.agent.counter.meter;

import valvadex.agent.Configure;
import valvadex.lang.PKIND;
import valvadex.lang.POID;
import valvadex.util.IntKeyLinkedMap;
import valvadex.util.LinkedMap;

/**
 * Active transactions of one counter pass by caller, per severity slot as in active_tx_slice.
 */
public class MeterActiveX {
	/**
	 * Created on first use; reinit fills the maps before any caller can see the instance.
	 */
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

	/**
	 * Replaces every map and the unknown slots, so all counts start again from zero; each caller
	 * map keeps at most 307 keys.
	 */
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
	}

	// keyed as MeterService keys the finished ones
	public void addTx(long pcode, int okind, int oid, int div) {
		// An oid of 0 counts only in unknown and never in a group. div indexes a 3-slot array, so
		// it must be 0, 1 or 2.
		if (oid == 0)
			unknown[div]++;
		else if (pcode == Configure.PCODE)
			statByOid.intern(oid)[div]++;
		else
			statByPoid.intern(new POID(pcode, oid))[div]++;
		if (oid != 0 && okind != 0)
			statByGroup.intern(new PKIND(pcode, okind))[div]++;
	}

	// no counter pack field takes the active calls' times by host or connection
	public void addHttpc(int host, int time) {
	}

	/**
	 * Kept empty like addHttpc.
	 */
	public void addSql(int dbc, int time) {
	}
}
