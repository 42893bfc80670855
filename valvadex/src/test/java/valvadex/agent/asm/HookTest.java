/*
 * Checks bytecode hooks by defining Target through a Rewrite loader with the chosen IASM
 * transformers, then calling its methods by reflection inside transactions. The ConfHook settings
 * are read when a transformer is built or applied, not when the method runs. Tests therefore set a
 * pattern just before define or construction and clear it right after, so the already defined
 * class keeps its hooks. Services started by a hook record stats that count polls for.
 */
package valvadex.agent.asm;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.junit.jupiter.api.Test;

import valvadex.Wait;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.conf.ConfHook;
import valvadex.agent.stat.StatTranx;
import valvadex.agent.trace.TraceContext;
import valvadex.lang.step.MethodStepX;
import valvadex.org.objectweb.asm.ClassWriter;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.util.HashUtil;

public class HookTest {
	static final String TARGET = Target.class.getName();

	/**
	 * Invokes the first public method with the given name on a fresh instance made with the
	 * no-argument constructor. It unwraps InvocationTargetException, so the caller sees the
	 * method's own exception, and that same object can be checked with assertSame.
	 */
	static Object call(Class<?> c, String method, Object... args) throws Throwable {
		for (Method m : c.getMethods()) {
			if (m.getName().equals(method)) {
				try {
					return m.invoke(c.getDeclaredConstructor().newInstance(), args);
				} catch (InvocationTargetException e) {
					throw e.getCause();
				}
			}
		}
		throw new NoSuchMethodException(method);
	}

	/**
	 * Polls until the service has at least one count, then returns the count, so a test can also
	 * check that it is exactly one.
	 */
	static int count(String service) throws Exception {
		Wait.until(() -> StatTranx.getInstance().getService(HashUtil.hash(service)).count > 0);
		return StatTranx.getInstance().getService(HashUtil.hash(service)).count;
	}

	@Test
	public void componentStepKeepsReturnValueAndException() throws Throwable {
		// Each entry has the form class.method=component, and entries are separated by commas.
		ConfHook.hook_component = TARGET + ".work=Worker," + TARGET + ".fail=Worker";
		Class<?> c = new Rewrite(new String[0], new MethodComponentASM()).define(TARGET, Rewrite.bytes(TARGET));
		TraceContext ctx = TxTrace.startTx("/component");
		assertEquals(42, call(c, "work", 21));
		RuntimeException thrown = new IllegalStateException("app");
		assertSame(thrown, assertThrows(IllegalStateException.class, () -> call(c, "fail", thrown)));
		// Step 0 is work and step 1 is fail; the failing step keeps the component and the
		// exception text.
		MethodStepX step = (MethodStepX) ctx.profile.getSteps()[1];
		TxTrace.endTx(ctx, null);
		assertEquals("Worker", step.component);
		assertEquals(thrown.toString(), step.exception);
		ConfHook.hook_component = "";
	}

	@Test
	public void everyPatternThatMatchesTheClassCounts() throws Throwable {
		// The exact pattern matches work, and the wildcard Tar* matches the same class for name,
		// so both methods become steps and method_count is 2.
		ConfHook.hook_method_patterns = TARGET + ".work,valvadex.agent.asm.Tar*.name";
		Class<?> c = new Rewrite(new String[0], new MethodASM()).define(TARGET, Rewrite.bytes(TARGET));
		ConfHook.hook_method_patterns = "";
		TraceContext ctx = TxTrace.startTx("/two");
		call(c, "work", 1);
		call(c, "name");
		TxTrace.endTx(ctx, null);
		assertEquals(2, ctx.method_count);
	}

	@Test
	public void servicePatternStartsATransactionAndTraceNameRenamesIt() throws Throwable {
		ConfHook.hook_service_patterns = TARGET + ".work";
		ConfHook.hook_trace_name_patterns = TARGET + ".name";
		Class<?> c = new Rewrite(new String[0], new ServiceASM(), new TraceNameASM()).define(TARGET, Rewrite.bytes(TARGET));
		// work doubles its argument (4 becomes 8) and, being a service method, starts and ends its
		// own transaction named class.work.
		assertEquals(8, call(c, "work", 4));
		assertEquals(1, count(TARGET + ".work"));
		TraceContext ctx = TxTrace.startTx("/before");
		// name returns "renamed", and the trace-name hook sets the surrounding transaction's
		// service name to that value.
		assertEquals("renamed", call(c, "name"));
		assertEquals("renamed", ctx.service_name);
		TxTrace.endTx(ctx, null);

		// a pattern for another class leaves the bytes as they were
		ConfHook.hook_service_patterns = "com.example.Other.work";
		byte[] b = Rewrite.bytes(TARGET);
		// When no pattern matches the class, apply returns the very same array it was given.
		assertSame(b, Rewrite.apply(new ServiceASM(), b));
		ConfHook.hook_service_patterns = ConfHook.hook_trace_name_patterns = "";
	}

	@Test
	public void completableFutureHookLeavesClassesWithoutAsyncCalls() throws Exception {
		// The flag is read when the hook is built; Target has no async calls, so its bytes come
		// back unchanged.
		ConfHook.hook_completable_future_enabled = true;
		IASM hook = new CompletableFutureASM();
		ConfHook.hook_completable_future_enabled = false;
		byte[] b = Rewrite.bytes(TARGET);
		assertSame(b, Rewrite.apply(hook, b));
	}

	@Test
	public void oldClassFileWithoutFramesStillVerifies() throws Throwable {
		// COMPUTE_MAXS computes no stack map frames, and V1_5 needs none, so the hooked class must
		// still verify without them.
		ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
		cw.visit(Opcodes.V1_5, Opcodes.ACC_PUBLIC, "valvadex/agent/asm/Old", null, "java/lang/Object", null);
		MethodVisitor mv = cw.visitMethod(Opcodes.ACC_PUBLIC, "<init>", "()V", null, null);
		mv.visitVarInsn(Opcodes.ALOAD, 0);
		mv.visitMethodInsn(Opcodes.INVOKESPECIAL, "java/lang/Object", "<init>", "()V", false);
		mv.visitInsn(Opcodes.RETURN);
		mv.visitMaxs(0, 0);
		mv = cw.visitMethod(Opcodes.ACC_PUBLIC, "work", "()Ljava/lang/String;", null, null);
		mv.visitLdcInsn("old");
		mv.visitInsn(Opcodes.ARETURN);
		mv.visitMaxs(0, 0);
		ConfHook.hook_service_patterns = "valvadex.agent.asm.Old.work";
		Class<?> c = new Rewrite(new String[0], new ServiceASM()).define("valvadex.agent.asm.Old", cw.toByteArray());
		ConfHook.hook_service_patterns = "";
		assertEquals("old", call(c, "work"));
		assertEquals(1, count("valvadex.agent.asm.Old.work"));
	}

	@Test
	public void threadStartedInATransactionRunsAsItsChild() throws Throwable {
		String worker = Target.Worker.class.getName();
		// Wraps every class this loader defines in a ThreadStartCV, so Worker's start is hooked.
		Rewrite loader = new Rewrite(new String[0]) {
			public Class<?> define(String name, byte[] b) {
				return super.define(name, Rewrite.apply(new IASM() {
					public valvadex.org.objectweb.asm.ClassVisitor transform(valvadex.org.objectweb.asm.ClassVisitor cv,
							String className, valvadex.agent.ClassDesc classDesc) {
						return new ThreadStartCV(cv, className, false);
					}
				}, b));
			}
		};
		Class<?> c = loader.define(worker, Rewrite.bytes(worker));
		Thread t = (Thread) c.getDeclaredConstructor().newInstance();
		TraceContext parent = TxTrace.startTx("/parent");
		t.start();
		t.join();
		TxTrace.endTx(parent, null);
		// Worker stores in its static seen field the context its run saw; the parent's txid links
		// it, and the context is closed after the thread ends.
		TraceContext child = (TraceContext) c.getField("seen").get(null);
		assertEquals(parent.txid, child.mcaller_txid);
		assertTrue(child.closed);
	}

	@Test
	public void servletUnderTomcatIsOneTransactionPerRequest() throws Throwable {
		// The prefixes given to Rewrite cover the Tomcat and Jakarta classes as well as TomcatApp
		// itself, so the valve and Jakarta hooks apply to the embedded server's classes.
		Rewrite loader = new Rewrite(new String[] { "org.apache.", "jakarta.", TomcatApp.class.getName() },
				new HttpValveASM(), new HttpJakartaASM());
		Class<?> app = loader.loadClass(TomcatApp.class.getName());
		assertEquals(200, app.getMethod("run", String.class).invoke(null, "/hello"));
		assertEquals(1, count("/hello"));
		// The wait and the second check show that no second transaction is recorded late for the
		// same request.
		Thread.sleep(300);
		assertEquals(1, count("/hello"));
	}
}
