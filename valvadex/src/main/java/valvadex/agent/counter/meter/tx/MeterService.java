/*
 * Accumulates per-transaction statistics. Each add feeds a hit-map bucket and a service bucket,
 * and can also feed per-caller counters keyed by caller object, caller project with object, or
 * caller kind. Collectors take the current buckets through the getAndReset methods, which swap in
 * empty ones, and resetStat clears the caller counters.
 */
package valvadex.agent.counter.meter.tx;

import valvadex.agent.Configure;
import valvadex.lang.PKIND;
import valvadex.lang.POID;
import valvadex.lang.service.TxRecord;
import valvadex.util.IntKeyLinkedMap;
import valvadex.util.LinkedMap;

public class MeterService {
	private static MeterService inst;

	public synchronized static MeterService getInstance() {
		if (inst == null)
			inst = new MeterService();
		return inst;
	}

	public static class BucketSimple {
		public int count;
		public long timesum;
		public int error;
	}

	/**
	 * Field initializers run before this body, so conf is already set when hitview_enabled is
	 * read; the assignment requires BucketHitView to be a BucketHitMap subclass.
	 */
	public MeterService() {
		service = new BucketService();
		if (conf.hitview_enabled) {
			hitmap = new BucketHitView();
		} else {
			hitmap = new BucketHitMap();
		}
	}

	Configure conf = Configure.getInstance();
	private BucketService service;
	private BucketHitMap hitmap;

	public BucketSimple unknown = new BucketSimple();
	/**
	 * Caller counters are created on demand by the create override when intern meets a new key,
	 * with capacity 309 and a cap set by setMax(307).
	 */
	public IntKeyLinkedMap<BucketSimple> statByOID = new IntKeyLinkedMap<BucketSimple>(309, 1.0f) {
		@Override
		protected BucketSimple create(int key) {
			return new BucketSimple();
		}
	}.setMax(307);

	public LinkedMap<PKIND, BucketSimple> statByPKIND = new LinkedMap<PKIND, BucketSimple>(309, 1.0f) {
		@Override
		protected BucketSimple create(PKIND pkind) {
			return new BucketSimple();
		}
	}.setMax(307);

	public LinkedMap<POID, BucketSimple> statByPOID = new LinkedMap<POID, BucketSimple>(309, 1.0f) {
		@Override
		protected BucketSimple create(POID poid) {
			return new BucketSimple();
		}
	}.setMax(307);

	public long arrival = 0;

	/**
	 * Uses errorLevel as given, skipping status mode and the caller counters.
	 */
	public void addVirtualTx(TxRecord tx) {
		addTxErr(tx, tx.errorLevel >= 20);
	}

	private void addTxErr(TxRecord tx, boolean err) {
		hitmap.add(tx, err);
		service.add(tx, err);
	}

	public void add(TxRecord tx) {
		boolean err = tx.errorLevel >= 20;
		// In status mode the buckets use checkHitMapErr's result, while the caller counters below
		// still use err, taken from errorLevel before that method rewrote it.
		if (conf.hitmap_status_mode_enabled) {
			boolean hErr = checkHitMapErr(tx);
			addTxErr(tx, hErr);
		} else {
			addTxErr(tx, err);
		}

		if (conf.tx_caller_meter_enabled && tx.mcaller_oid != 0) {
			BucketSimple c = null;
			// Callers whose pcode equals Configure.PCODE are keyed by oid alone; all others are
			// keyed by (pcode, oid).
			if (tx.mcaller_pcode == Configure.PCODE) {
				c = statByOID.intern(tx.mcaller_oid);
				c.count++;
				c.timesum += tx.elapsed;
				if (err)
					c.error++;
			} else {
				c = statByPOID.intern(new POID(tx.mcaller_pcode, tx.mcaller_oid));
				c.count++;
				c.timesum += tx.elapsed;
				if (err)
					c.error++;
			}
			if (conf.tx_caller_meter_pkind_enabled && tx.mcaller_okind != 0) {
				c = statByPKIND.intern(new PKIND(tx.mcaller_pcode, tx.mcaller_okind));
				c.count++;
				c.timesum += tx.elapsed;
				if (err)
					c.error++;
			}
		}
	}

	/**
	 * For a status in both sets, the error set wins. Otherwise status/100 == 5 marks an error, so
	 * 503 is an error and 404 is not. errorLevel is overwritten to 20 or 0 to match.
	 */
	private boolean checkHitMapErr(TxRecord tx) {
		if (conf._has_hitmap_status_mode_error_set && conf.hitmap_status_mode_error_set.contains(tx.status)) {
			tx.errorLevel = 20;
			return true;
		}
		if (conf._has_hitmap_status_mode_ignore_set && conf.hitmap_status_mode_ignore_set.contains(tx.status)) {
			tx.errorLevel = 0;
			return false;
		}
		int status = tx.status / 100;
		if (status == 5) {
			tx.errorLevel = 20;
			return true;
		}
		tx.errorLevel = 0;
		return false;
	}

	/**
	 * Hands back the filled bucket and starts a new one, so each collection sees a single period.
	 */
	public BucketService getAndResetService() {
		BucketService b = service;
		service = new BucketService();
		return b;
	}

	public BucketHitMap getAndResetHitMap() {
		BucketHitMap b = hitmap;
		if (!conf.hitview_enabled) {
			hitmap = new BucketHitMap();
		} else {
			hitmap = new BucketHitView();
		}
		return b;
	}

	/**
	 * Replaces only non-empty stores, so nothing is allocated when nothing was recorded.
	 */
	public void resetStat() {
		if (statByOID.size() > 0)
			statByOID = new IntKeyLinkedMap<BucketSimple>(309, 1.0f) {
				@Override
				protected BucketSimple create(int key) {
					return new BucketSimple();
				}
			}.setMax(307);

		if (statByPKIND.size() > 0)
			statByPKIND = new LinkedMap<PKIND, BucketSimple>(309, 1.0f) {
				@Override
				protected BucketSimple create(PKIND pkind) {
					return new BucketSimple();
				}
			}.setMax(307);

		if (statByPOID.size() > 0)
			statByPOID = new LinkedMap<POID, BucketSimple>(309, 1.0f) {
				@Override
				protected BucketSimple create(POID poid) {
					return new BucketSimple();
				}
			}.setMax(307);

		if (unknown.count > 0) {
			unknown = new BucketSimple();
		}
	}

}
