/*
 * Turns slices of a split parent transaction into standalone virtual transaction profiles on a
 * background daemon thread. add runs on the caller's thread: it copies the parent's counters and
 * error into a ChildTx and queues it. run takes each ChildTx off the queue and builds a TxRecord
 * with the child txid and the parent txid as mcaller. When childStart is not negative, it rebases
 * the steps and recounts them. The record then goes to MeterService and the profile to
 * ZipProfileThread. Moving the error clears parent.error, so each error goes to one child only.
 */
package valvadex.agent.data;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.ParamSecurity;
import valvadex.agent.SecurityMaster;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.counter.meter.tx.MeterService;
import valvadex.agent.trace.TraceContext;
import valvadex.lang.conf.ConfObserver;
import valvadex.lang.pack.ProfilePack;
import valvadex.lang.service.TxRecord;
import valvadex.lang.step.ResultSetStep;
import valvadex.lang.step.Step;
import valvadex.lang.value.MapValue;
import valvadex.util.HashUtil;
import valvadex.util.RequestQueue;

public class ProfileVirtualTxThread extends Thread {
	private static ProfileVirtualTxThread instance;

	/**
	 * Snapshot handed from add to run; the error fields stay 0 and null when the parent had no
	 * error.
	 */
	static class ChildTx {
		long etime;
		int childStart;
		long parent_txid;
		long child_txid;
		Step[] steps;
		String service;

		public int childElapsed;
		public int sql_count;
		public int sql_time;
		public int dbc_time;
		public int rs_count;
		public int rs_time;

		public int httpc_count;
		public int httpc_time;
		public int method_count;
		public int method_time;

		public long error;
		public String error_class;
		public String error_message;

	}

	public final static synchronized ProfileVirtualTxThread getInstance() {
		if (instance == null) {
			instance = new ProfileVirtualTxThread();
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	/**
	 * Capacity comes from the configuration at construction; the observer resizes the queue on
	 * later changes.
	 */
	RequestQueue<ChildTx> queue = new RequestQueue<ChildTx>(ConfTrace.trace_txsplit_queue_size);
    
	private ProfileVirtualTxThread() {
		// 설정이 변경되면 큐 크기를 다시 맞춘다.
        ConfObserver.add("ProfileVirtualTxThread", new Runnable() {
            public void run() {
            	queue.setCapacity(ConfTrace.trace_txsplit_queue_size);
            }
        });

	}

	/**
	 * steps is kept by reference, and run later shifts each start_time in place. The parent
	 * counters copied here become the Parent* fields.
	 */
	public void add(long curTime, String childName, long childtxid, int childStart, int childElapsed, TraceContext parent, Step[] steps) {
		ChildTx childTx = new ChildTx();
		childTx.etime = curTime;
		childTx.childStart = childStart;
		childTx.parent_txid = parent.txid;
		childTx.child_txid = childtxid;
		childTx.steps = steps;
		childTx.service = childName;

		childTx.childElapsed = childElapsed;
		childTx.sql_count = parent.sql_count;
		childTx.sql_time = parent.sql_time;
		childTx.rs_count = parent.rs_count;
		childTx.rs_time = (int) parent.rs_time;
		childTx.dbc_time = parent.dbc_time;
		childTx.httpc_count = parent.httpc_count;
		childTx.httpc_time = parent.httpc_time;
		childTx.method_count = parent.method_count;
		childTx.method_time = parent.method_time;

		if (parent.error != null) {
			childTx.error = parent.error.txErrorCode;
			childTx.error_class = parent.error.className;
			childTx.error_message = parent.error.message;
			// Cleared so the next child of the same parent does not carry the same error again.
			parent.error = null;
		}

		queue.put(childTx);
	}

	static SecurityMaster secuMaster = SecurityMaster.getInstance();
	static Configure conf = Configure.getInstance();

	public void run() {
		for (;;) {
			try {
				// 분리된 자식 트랜잭션을 가상 Tx profile로 만든다.
				ChildTx childTx = queue.get();
				ProfilePack p = new ProfilePack();
				p.pcode = secuMaster.PCODE;
				p.oid = secuMaster.OID;
				p.time = childTx.etime;

				int serviceHash = HashUtil.hash(childTx.service);
				// isNew is true only the first time this hash is seen since the last text reset;
				// only then can txName carry the full name.
				boolean isNew = DataTextAgent.SERVICE.add(serviceHash, childTx.service);
				// Tx 생성
				TxRecord tx = new TxRecord();
				tx.txid = childTx.child_txid;
				tx.mcaller = childTx.parent_txid;
				tx.endTime = childTx.etime;

				tx.cipher = ParamSecurity.keyHash;
				tx.service = serviceHash;
				tx.elapsed = childTx.childElapsed;
				if (isNew && ConfTrace.trace_newname_safe_enabled) {
					tx.txName = childTx.service;
				}

				tx.error = childTx.error;
				tx.error_class = childTx.error_class;
				tx.error_message = childTx.error_message;
				// A non-zero error code sets level 20, which DataProfileAgent counts as an error.
				if (tx.error != 0) {
					tx.errorLevel = 20;
				}

				tx.fields = new MapValue();
				tx.fields.put("ParentTxid", childTx.parent_txid);
				tx.fields.put("TxType", "Virtual");
				// Needs at least one step. An empty array throws here, and the child is dropped
				// and logged by the catch below.
				tx.fields.put("FirstStepIdx", childTx.steps[0].index);
				// When childStart is negative, the steps are neither shifted nor counted, tx
				// counters keep their defaults, and no Parent fields are added.
				if (childTx.childStart >= 0) {
					int sql_count = 0;
					int sql_time = 0;
					int httpc_count = 0;
					int httpc_time = 0;
					int rs_count = 0;
					int rs_time = 0;
					int dbc_time = 0;
					int method_count = 0;
					int method_time = 0;
					for (int i = 0; i < childTx.steps.length; i++) {
						Step sp = childTx.steps[i];
						// Rebases the step onto the child's start; for example, 1500 with
						// childStart 1200 becomes 300.
						sp.start_time -= childTx.childStart;
						// Cases 18, 19 and 17 add one and the elapsed time to the counters they
						// feed. Case 3 adds the ResultSetStep fetch count and its time, and case 8
						// adds time only. Other types are not counted.
						switch (sp.getStepType()) {
						case 18:
							sql_count++;
							sql_time += sp.getElapsed();
							break;
						case 3:
							rs_count += ((ResultSetStep) sp).fetch;
							rs_time += sp.getElapsed();
							break;
						case 8:
							dbc_time += sp.getElapsed();
							break;
						case 19:
							httpc_count++;
							httpc_time += sp.getElapsed();
							break;
						case 17:
							method_count++;
							method_time += sp.getElapsed();
							break;
						default:
							break;
						}

					}

					tx.sqlCount = sql_count;
					tx.sqlTime = sql_time;
					tx.sqlFetchCount = rs_count;
					tx.sqlFetchTime = rs_time;
					tx.dbcTime = dbc_time;
					tx.httpcCount = httpc_count;
					tx.httpcTime = httpc_time;
					tx.methodCount = method_count;
					tx.methodTime = method_time;
					// For example, childStart 1200 plus childElapsed 800 gives 2000.
					tx.fields.put("ParentElapsed", childTx.childStart + childTx.childElapsed);

					// Each parent figure is added only when positive.
					if (childTx.sql_count > 0) {
						tx.fields.put("ParentSqlCount", childTx.sql_count);
						tx.fields.put("ParentSqlTime", childTx.sql_time);
					}
					if (childTx.httpc_count > 0) {
						tx.fields.put("ParentHttpCallCount", childTx.httpc_count);
						tx.fields.put("ParentHttpCallTime", childTx.httpc_time);
					}
					if (childTx.rs_count > 0) {
						tx.fields.put("ParentFetchCount", childTx.rs_count);
						tx.fields.put("ParentFetchTime", childTx.rs_time);
					}
					if (childTx.dbc_time > 0) {
						tx.fields.put("ParentDbcTime", childTx.dbc_time);
					}

				}

				// Every virtual transaction reaches MeterService, whatever the trace-sending
				// flags.
				MeterService.getInstance().addVirtualTx(tx);

				p.transaction = tx;
				p.steps = Step.toBytes(childTx.steps);
				// Always goes through ZipProfileThread, whatever trace_zip_enabled says.
				ZipProfileThread.getInstance().add(p);
			} catch (Throwable e) {
				// A failure drops only this child; the loop keeps running.
				Logger.println("ProfileVirtualTx", 10, e);
			}
		}
	}
}
