/*
 * Defines the nested class T once through Rewrite with every hook from hooks() active, then checks
 * each hook's effect inside transactions. load calls conf(true) to point each ConfHook setting
 * named in KEYS at a member of T, defines the class, and then calls conf(false). The class stays
 * hooked, while hooks built later see empty settings, and emptySettingsLeaveBytes relies on that.
 * Steps are compared through the "hash=desc;" text that steps builds.
 */
package valvadex.agent.asm;

import static org.junit.jupiter.api.Assertions.*;
import static valvadex.agent.asm.HookTest.call;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.FutureTask;
import java.util.function.Supplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import valvadex.agent.ClassDesc;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.asm.etc.AsyncWrapSubTxASM;
import valvadex.agent.asm.reactor.MethodReactorASM;
import valvadex.agent.conf.ConfHook;
import valvadex.agent.counter.collection.CollectionHolder;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.MessageStep;
import valvadex.lang.step.MethodStepX;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.util.HashUtil;

public class HooksTest {
	static final String T = HooksTest.class.getName() + "$T";
	/**
	 * Pairs of setting name and suffix appended to T. A suffix starting with '$' names a nested
	 * class and fills hook_<name>_classes; any other suffix fills hook_<name>_patterns. For
	 * example, "exception","$E" sets hook_exception_classes to T$E.
	 */
	static final String[] KEYS = { "method", ".work", "method_log", ".work", "method_debug", ".work", "method_stat",
			".value", "method_error", ".fail", "args", ".work", "return", ".value", "this", ".open", "return_wclientid",
			".work", "return_login", ".value", "custom_leak_open", ".open", "custom_leak_close", ".close",
			"async_supplier", ".async", "exception", "$E", "collection", "$L" };
	/**
	 * The hooked T, defined once in load and used by every test.
	 */
	static Class<?> c;

	public static class T {
		public int work(int x) {
			return x * 2;
		}

		public void fail(RuntimeException e) {
			throw e;
		}

		public Object value(Object v) {
			return v;
		}

		public void open() {
		}

		public void close() {
		}

		/**
		 * Runs the supplier on a new thread through a FutureTask; future below uses
		 * CompletableFuture's pool instead.
		 */
		public Object async(Supplier<Object> s) throws Exception {
			FutureTask<Object> f = new FutureTask<Object>(s::get);
			new Thread(f).start();
			return f.get();
		}

		public Object future(Supplier<Object> s) throws Exception {
			return CompletableFuture.supplyAsync(s).get();
		}

		public static class E extends RuntimeException {
		}

		/**
		 * size only records that it was called, so a test can see the collection hook inspect the
		 * list.
		 */
		public static class L extends ArrayList<Object> {
			public static boolean sized;

			public int size() {
				sized = true;
				return 0;
			}
		}

		public static class F {
			public F(File f) {
			}
		}
	}

	/**
	 * Builds new transformers on each call. AsyncWrapSubTxASM is handed
	 * hook_async_supplier_patterns here, so its patterns depend on when hooks() is called.
	 */
	static IASM[] hooks() {
		FileOpenASM f = new FileOpenASM();
		return new IASM[] { new MethodASM(), new MethodLogASM(), new DebugMethodASM(), new MethodStatASM(),
				new MethodErrorASM(), new CapArgsASM(), new CapReturnASM(), new CapThisASM(), new CapReturnWClientIDASM(),
				new CapReturnLoginASM(), new SpringExceptionHandlerASM(), new ExceptionCreateASM(),
				new CustomLeakOpenASM(), new CustomLeakCloseASM(), new CollectionHolderASM(), new CompletableFutureASM(),
				new MethodReactorASM(),
				new AsyncWrapSubTxASM("Ljava/util/function/Supplier;", ConfHook.hook_async_supplier_patterns, ""),
				new IASM() {
					public ClassVisitor transform(ClassVisitor cv, String n, ClassDesc d) {
						// Hands the file-open hook the name java/io/FileInputStream whatever class
						// is passed, so it instruments the constructor of F, which takes a File.
						return f.transform(cv, "java/io/FileInputStream", d);
					}
				} };
	}

	static void conf(boolean on) throws Exception {
		for (int i = 0; i < KEYS.length; i += 2) {
			// Builds the field name from the pair, for example hook_method_patterns set to T.work,
			// or to "" when off.
			ConfHook.class.getField("hook_" + KEYS[i] + (KEYS[i + 1].charAt(0) == '$' ? "_classes" : "_patterns")).set(null, on ? T + KEYS[i + 1] : "");
		}
		// These two settings are booleans and are switched together with the patterns.
		ConfHook.hook_completable_future_enabled = ConfHook.hook_file_open_enabled = on;
	}

	@BeforeAll
	static void load() throws Exception {
		conf(true);
		c = new Rewrite(new String[] { T }, hooks()).loadClass(T);
		conf(false);
	}

	static String steps(TraceContext ctx) {
		String r = "";
		for (Object s : ctx.profile.getSteps()) {
			// A MessageStep is written as "hash=desc;"; every other step is taken as a MethodStepX
			// and written as "hash=;".
			r += s instanceof MessageStep ? ((MessageStep) s).hash + "=" + ((MessageStep) s).desc + ";"
					: ((MethodStepX) s).hash + "=;";
		}
		return r;
	}

	static void has(String steps, String title, String desc) {
		// On failure, the message shows the whole step text.
		assertTrue(steps.contains(HashUtil.hash(title) + "=" + desc), steps);
	}

	@Test
	public void methodHooks() throws Throwable {
		TraceContext ctx = TxTrace.startTx("/m");
		assertEquals(42, call(c, "work", 21));
		RuntimeException e = new IllegalStateException();
		assertSame(e, assertThrows(IllegalStateException.class, () -> call(c, "fail", e)));
		call(c, "value", "v");
		String s = steps(ctx);
		TxTrace.endTx(ctx, null);
		// The method_error hook on fail stored e in the context, the return_wclientid hook on work
		// stored its result 42, and the args hook on work wrote "[21]".
		assertSame(e, ctx.exception);
		assertEquals(42, ctx.wclientId);
		has(s, T + ".work", "");
		has(s, T + ".value", "");
		has(s, "[ARG] " + T + ".work", "[21];");
	}

	@Test
	public void captureExceptionResourceHooks() throws Throwable {
		TraceContext ctx = TxTrace.startTx("/c");
		// toString throws in the hook only
		Object bad = new Object() {
			public String toString() {
				throw new IllegalStateException();
			}
		};
		assertSame(bad, call(c, "value", bad));
		// The return_login hook on value sets login to the returned "u1".
		call(c, "value", "u1");
		call(c, "open");
		// Two opens and one close leave one leaked resource, as the customLeak check of 1 below
		// shows.
		call(c, "open");
		call(c, "close");
		ClassLoader l = c.getClassLoader();
		// Creating an E is enough for the exception_classes hook to record it as the context's
		// exception.
		Object ex = l.loadClass(T + "$E").getDeclaredConstructor().newInstance();
		l.loadClass(T + "$F").getConstructor(File.class).newInstance(new File("/tmp/x"));
		Class<?> lc = l.loadClass(T + "$L");
		lc.getDeclaredConstructor().newInstance();
		String s = steps(ctx);
		TxTrace.endTx(ctx, null);
		assertEquals("u1", ctx.login);
		assertEquals(1, ctx.customLeak);
		assertSame(ex, ctx.exception);
		has(s, "[RETURN] " + T + ".value", "u1;");
		has(s, "FILE OPEN", "/tmp/x;");
		has(s, "[THIS] " + T + ".open", "");
		// gc makes the collection holder call size on the L it tracked.
		CollectionHolder.gc();
		assertTrue(lc.getField("sized").getBoolean(null));
	}

	@Test
	public void supplierRunsAsChild() throws Throwable {
		TraceContext parent = TxTrace.startTx("/a");
		Supplier<Object> s = TraceContextManager::getLocalContext;
		for (String m : new String[] { "async", "future" }) {
			// The supplier returns the context on the thread running it. For both the async and
			// the future method, that context is a child carrying the parent's txid, and it is
			// closed by the time the call returns.
			TraceContext x = (TraceContext) call(c, m, s);
			assertEquals(parent.txid, x.mcaller_txid);
			assertTrue(x.closed);
		}
		TxTrace.endTx(parent, null);
	}

	@Test
	public void emptySettingsLeaveBytes() throws Exception {
		byte[] b = Rewrite.bytes(T);
		// The transformers are built while every setting is empty, so each one returns the same
		// array untouched.
		for (IASM h : hooks()) {
			assertSame(b, Rewrite.apply(h, b));
		}
	}
}
