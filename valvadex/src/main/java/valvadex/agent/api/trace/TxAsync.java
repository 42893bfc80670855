package valvadex.agent.api.trace;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;

import valvadex.agent.Logger;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.MessageStepX;
import valvadex.lang.value.DecimalValue;
import valvadex.util.KeyGen;

/**
 * A task handed over inside a transaction, wrapped by the async hooks: when its work (the method
 * point, or any abstract one when point is empty) runs on a thread outside a transaction, it runs
 * as a child transaction of the one that handed it over.
 */
public class TxAsync implements InvocationHandler {
	private final Object target;
	private final String point, name;
	private final TraceContext parent;
	private final boolean spring;
	/**
	 * Set only for spring tasks. They stay 0 otherwise.
	 */
	private long stepId, txid;

	private TxAsync(Object target, String point, String name, TraceContext parent, boolean spring) {
		this.target = target;
		this.point = point;
		this.name = name;
		this.parent = parent;
		this.spring = spring;
		if (spring) {
			// Spring's child starts with no step of its own in the parent, so the step is added here
			txid = KeyGen.next();
			stepId = KeyGen.next();
			MessageStepX step = new MessageStepX();
			step.start_time = parent.getElapsedTime();
			step.title = "(Async)" + parent.service_name;
			step.desc = name + "#" + txid;
			step.setAttr("ctxid", new DecimalValue(txid));
			step.setAttr("stepId", new DecimalValue(stepId));
			parent.profile.add(step);
		}
	}

	/**
	 * The task as an iface (class name) that carries the current transaction; the task itself when
	 * there is none.
	 */
	public static Object wrap(Object task, String iface, String point, String name) {
		return wrap(task, iface, point, name, false);
	}

	/**
	 * Spring's @Async task: its child is started by startSpringAsync, so the
	 * trace_spring_async_annotation_* settings apply.
	 */
	public static Object spring(Object task, String iface, String point, String name) {
		return wrap(task, iface, point, name, true);
	}

	private static Object wrap(Object task, String iface, String point, String name, boolean spring) {
		try {
			TraceContext ctx = TraceContextManager.getLocalContext();
			// A proxy that already has a TxAsync handler is returned as it is, so a task is never
			// wrapped twice.
			if (task == null || ctx == null
					|| Proxy.isProxyClass(task.getClass()) && Proxy.getInvocationHandler(task) instanceof TxAsync) {
				return task;
			}
			// iface is loaded through the task's class loader without initializing it. If the
			// class is not found, the error is logged and the unwrapped task is returned.
			Class<?> c = Class.forName(iface, false, task.getClass().getClassLoader());
			// The proxy implements only iface, so casting it to the task's concrete class fails.
			return Proxy.newProxyInstance(c.getClassLoader(), new Class<?>[] { c },
					new TxAsync(task, point, name, ctx, spring));
		} catch (Throwable t) {
			Logger.println("TxAsync", 10, t);
			return task;
		}
	}

	public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
		TraceContext ctx = null;
		// A child starts only for the work method, while the parent is open and on a thread with
		// no transaction. A task run on the parent's own thread stays part of the parent.
		if ((point.length() == 0 ? Modifier.isAbstract(m.getModifiers()) : point.equals(m.getName()))
				&& !parent.closed && TraceContextManager.getLocalContext() == null) {
			try {
				if (spring) {
					ctx = TxChild.startSpringAsync(parent, "(Async)" + parent.service_name, stepId, txid);
				} else {
					ctx = TxChild.startChild(parent, name);
					TxChild.attachChild(ctx);
				}
			} catch (Throwable t) {
				Logger.println("TxAsync", 10, t);
			}
		}
		Throwable thr = null;
		try {
			return m.invoke(target, args);
		} catch (InvocationTargetException e) {
			// Rethrows the task's own exception instead of the reflection wrapper, and the child
			// ends with that exception.
			throw thr = e.getCause();
		} finally {
			try {
				// endChild ignores a null ctx, so calls that started no child end nothing.
				TxChild.endChild(ctx, thr);
			} catch (Throwable t) {
				Logger.println("TxAsync", 10, t);
			}
		}
	}
}
