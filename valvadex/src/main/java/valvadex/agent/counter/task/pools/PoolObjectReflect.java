package valvadex.agent.counter.task.pools;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.Enumeration;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfPool;
import valvadex.agent.control.ds.DBPoolClassUtil;
import valvadex.agent.control.ds.JavaXDBConPoolFold;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.ConPool;
import valvadex.util.CastUtil;
import valvadex.util.HashUtil;
import valvadex.util.IntIntMap;
import valvadex.util.StringKeyLinkedMap;

/**
 * Reads the pools filed in ConPool under its id by reflection, so no pool library is needed: the
 * name and the active and idle counts, each a getter or a chain like "getPool.getActive".
 */
public class PoolObjectReflect implements IConnPoolObject {
	final String id, name, active, idle;

	public PoolObjectReflect(String id, String name, String active, String idle) {
		this.id = id;
		this.name = name;
		this.active = active;
		this.idle = idle;
	}

	public String id() {
		return id;
	}

	public boolean process(IntIntMap db_num_active, IntIntMap db_num_idle) {
		// Built per call, so the detail covers only this cycle.
		StringKeyLinkedMap<CNT> detail = new StringKeyLinkedMap<CNT>();
		for (Enumeration<WeakReference<Object>> en = ConPool.getObjectEnum(id); en.hasMoreElements();) {
			Object pool = en.nextElement().get();
			try {
				// ConPool drops a collected pool; a closed one, or one counted elsewhere, is skipped.
				if (pool == null || Boolean.TRUE.equals(invokeNoException(pool, "isClosed")) || countedElsewhere(pool))
					continue;
				Object a = invoke(pool, active), i = invoke(pool, idle);
				// A null anywhere in the chain skips the pool rather than counting it as 0.
				if (a == null || i == null)
					continue;
				String nm = getStringNoException(pool, name);
				// Unnamed pools fall back to the id and are summed together under it.
				nm = nm == null ? id : nm;
				int hash = HashUtil.hash(nm), act = CastUtil.cint(a), idl = CastUtil.cint(i);
				DataTextAgent.dbc(hash, nm);
				db_num_active.add(hash, act);
				db_num_idle.add(hash, idl);
				CNT c = detail.get(nm);
				if (c == null)
					detail.put(nm, c = new CNT());
				c.add(act, idl);
				if (Configure.getInstance().tagcount_subset_v2_enabled)
					JavaXDBConPoolFold.add(id, nm, act, idl);
			} catch (Throwable t) {
				Logger.println("DBPOOL", 60, id + " " + t);
			}
		}
		// No detail is sent when no pool was counted.
		if (ConfPool.pool_detail_enabled && detail.size() > 0)
			DBPoolClassUtil.poolDetail(id, detail);
		// Always true; failures of single pools are only logged.
		return true;
	}

	protected boolean countedElsewhere(Object pool) {
		return false;
	}

	// null once a getter in the chain returns null
	public static Object invoke(Object o, String chain) throws Exception {
		for (String m : chain.split("\\.")) {
			if (o == null)
				return null;
			// getMethod finds public methods only, inherited ones included.
			Method me = o.getClass().getMethod(m);
			// public getters of library classes that are not public themselves
			me.setAccessible(true);
			o = me.invoke(o);
		}
		return o;
	}

	static Object invokeNoException(Object o, String chain) {
		try {
			return invoke(o, chain);
		} catch (Throwable t) {
			return null;
		}
	}

	public static int getInt(Object o, String chain) throws Exception {
		// Throws only when reflection fails; a null result goes to cint.
		return CastUtil.cint(invoke(o, chain));
	}

	public static String getStringNoException(Object o, String chain) {
		return CastUtil.cString(invokeNoException(o, chain));
	}
}
