/*
 * Rewrites class bytes as the JVM loads or redefines classes, by passing each eligible class
 * through a configurable chain of bytecode rewriters. A single shared instance builds the rewriter
 * list from hook switches in ConfHook and rebuilds it when a configuration change alters the hook
 * signature. For each class, transform filters out null names, interfaces and excluded names,
 * hands selected boot classes to an async runner, optionally applies weaving, and then runs the
 * rewriters in order, each reading the previous one's output. The loader of the class in progress
 * is published through hookingCtx during a call and cleared afterwards.
 */
package valvadex.agent;

import java.io.File;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.List;

import valvadex.agent.asm.CapArgsASM;
import valvadex.agent.asm.CapReturnASM;
import valvadex.agent.asm.CapReturnLoginASM;
import valvadex.agent.asm.CapReturnWClientIDASM;
import valvadex.agent.asm.CapThisASM;
import valvadex.agent.asm.CollectionHolderASM;
import valvadex.agent.asm.CompletableFutureASM;
import valvadex.agent.asm.ConnectionPoolASM;
import valvadex.agent.asm.CustomLeakCloseASM;
import valvadex.agent.asm.CustomLeakOpenASM;
import valvadex.agent.asm.DebugMethodASM;
import valvadex.agent.asm.DynaMethodASM;
import valvadex.agent.asm.DynaServiceASM;
import valvadex.agent.asm.ExceptionCreateASM;
import valvadex.agent.asm.FileOpenASM;
import valvadex.agent.asm.GtidArgsASM;
import valvadex.agent.asm.GtidReturnASM;
import valvadex.agent.asm.HttpJakartaASM;
import valvadex.agent.asm.HttpServiceASM;
import valvadex.agent.asm.HttpValveASM;
import valvadex.agent.asm.HttpcASM;
import valvadex.agent.asm.HttpcNameASM;
import valvadex.agent.asm.IASM;
import valvadex.agent.asm.JDBCConnectionCloseASM;
import valvadex.agent.asm.JDBCConnectionNativeASM;
import valvadex.agent.asm.JDBCConnectionOpenASM;
import valvadex.agent.asm.JDBCDriverManagerOpenASM;
import valvadex.agent.asm.JDBCPreparedStatementASM;
import valvadex.agent.asm.JDBCResultSetASM;
import valvadex.agent.asm.JDBCStatementASM;
import valvadex.agent.asm.JspServletASM;
import valvadex.agent.asm.MethodASM;
import valvadex.agent.asm.MethodComponentASM;
import valvadex.agent.asm.MethodErrorASM;
import valvadex.agent.asm.MethodLogASM;
import valvadex.agent.asm.MethodStatASM;
import valvadex.agent.asm.ServiceASM;
import valvadex.agent.asm.SocketASM;
import valvadex.agent.asm.SpringExceptionHandlerASM;
import valvadex.agent.asm.ThreadStartASM;
import valvadex.agent.asm.TraceHelperASM;
import valvadex.agent.asm.TraceHelperEndASM;
import valvadex.agent.asm.TraceHelperStartASM;
import valvadex.agent.asm.TraceNameASM;
import valvadex.agent.asm.ValvaDexClassWriter;
import valvadex.agent.asm.etc.AsyncWrapSubTxASM;
import valvadex.agent.asm.logsink.LogBackASM;
import valvadex.agent.asm.logsink.LogCustomASM;
import valvadex.agent.asm.logsink.LogSinkLog4jASM;
import valvadex.agent.asm.logsink.LoggerUtilASM;
import valvadex.agent.asm.logsink.TomcatLogASM;
import valvadex.agent.asm.reactor.MethodReactorASM;
import valvadex.agent.asm.reactor.ServiceReactorASM;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.weaving.WeaveMain;
import valvadex.agent.conf.ConfHook;
import valvadex.agent.proxy.SqlTraceFactory;
import valvadex.agent.trace.sql.TraceSQL;
import valvadex.agent.util.AsyncRunner;
import valvadex.lang.STOP;
import valvadex.lang.conf.ConfObserver;
import valvadex.org.objectweb.asm.ClassReader;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.ClassWriter;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.util.FileUtil;
import valvadex.util.IntSet;
import valvadex.util.SystemUtil;

public class AgentTransformer implements ClassFileTransformer {
	/**
	 * Holds the class loader of the class being transformed on the current thread; it is set at
	 * the start of transform and reset to null in its finally block, so it is only meaningful
	 * inside a transform call.
	 */
	public static ThreadLocal<ClassLoader> hookingCtx = new ThreadLocal<ClassLoader>();
	private static AgentTransformer instance;

	/**
	 * Lazily created under the class lock, so concurrent first callers all receive the same
	 * instance.
	 */
	public synchronized static AgentTransformer getInstance() {
		if (instance == null) {
			instance = new AgentTransformer();
		}
		return instance;
	}

	/**
	 * Replaced as a whole by reload rather than edited in place, so a reader holding the old list
	 * keeps a consistent set of rewriters.
	 */
	public List<IASM> asms = new ArrayList<IASM>();
	/**
	 * Last hook signature seen; a configuration change triggers reload only when the signature
	 * differs from this value.
	 */
	private int hook_signature;

	private AgentTransformer() {
		Configure.getInstance();
		reload();
		hook_signature = ConfHook.getHookSignature();
		// Runs on every configuration change; the signature is stored after the comparison, so
		// repeated notifications with no hook changes do not rebuild the list.
		ConfObserver.add("AgentTransformer", new Runnable() {
			public void run() {
				if (ConfHook.getHookSignature() != hook_signature)
					reload();
				hook_signature = ConfHook.getHookSignature();
			}
		});

		// boot classes whose hooking is deferred to the async runner
		if (ConfHook._enable_asm_async) {
			// Keys are String hash codes of internal class names, matched against
			// className.hashCode() in transform and ignoreInstrument.
			asynchook.put("sun/net/www/protocol/http/HttpURLConnection".hashCode());
			asynchook.put("sun/net/www/http/HttpClient".hashCode());
			asynchook.put("java/net/Socket".hashCode());
			asynchook.put("java/io/FileInputStream".hashCode());
			asynchook.put("java/io/FileOutputStream".hashCode());
			asynchook.put("java/lang/Thread".hashCode());
			asynchook.put("java/sql/DriverManager".hashCode());
			asynchook.put("java/util/logging/Logger".hashCode());
			asynchook.put("java/util/logging/LogRecord".hashCode());
		}
	}

	/**
	 * Builds a fresh list from the current switches; the order of the adds is the order in which
	 * transform applies the rewriters, so moving a line changes which rewriter sees which other's
	 * output.
	 */
	public void reload() {
		List<IASM> temp = new ArrayList<IASM>();

		if (ConfHook._enable_asm_http) {
			temp.add(new TraceNameASM());
			temp.add(new GtidArgsASM());
			temp.add(new GtidReturnASM());
			temp.add(new HttpServiceASM());
			temp.add(new HttpJakartaASM());
			temp.add(new HttpValveASM());
		}

		if (ConfHook._enable_asm_nonhttp) {
			temp.add(new ServiceASM());
			temp.add(new ServiceReactorASM());
		}
		if (ConfHook._enable_asm_jdbc) {
			temp.add(new JDBCPreparedStatementASM());
			temp.add(new JDBCStatementASM());
			temp.add(new JDBCResultSetASM());
			temp.add(new JDBCConnectionOpenASM());
			temp.add(new JDBCConnectionCloseASM());
			temp.add(new JDBCConnectionNativeASM());
			temp.add(new ConnectionPoolASM());
			if (ConfHook.hook_drivermanager_enabled) {
				temp.add(new JDBCDriverManagerOpenASM());
			}
		}

		if (ConfHook._enable_asm_httpc) {
			temp.add(new HttpcNameASM());
			temp.add(new HttpcASM());
			temp.add(new SocketASM());
		}

		if (ConfHook._enable_asm_method) {
			temp.add(new MethodLogASM());
			temp.add(new MethodASM());
			temp.add(new MethodStatASM());
			temp.add(new JspServletASM());
			temp.add(new CapArgsASM());
			temp.add(new CapReturnASM());
			temp.add(new CapReturnWClientIDASM());
			temp.add(new CapReturnLoginASM());
			temp.add(new CapThisASM());
			temp.add(new MethodErrorASM());
			temp.add(new DebugMethodASM());
			temp.add(new MethodComponentASM());
		}

		if (ConfHook._enable_asm_etc) {
			temp.add(new TraceHelperASM());
			temp.add(new TraceHelperStartASM());
			temp.add(new TraceHelperEndASM());
			temp.add(new FileOpenASM());
			temp.add(new SpringExceptionHandlerASM());
			temp.add(new CustomLeakOpenASM());
			temp.add(new CustomLeakCloseASM());
			temp.add(new CollectionHolderASM());
			temp.add(new CompletableFutureASM());
			temp.add(new ExceptionCreateASM());
		}

		if (ConfHook._enable_asm_dyna) {
			temp.add(new DynaServiceASM());
			temp.add(new DynaMethodASM());
			if (ConfHook._has_async_supplier) {
				temp.add(new AsyncWrapSubTxASM("Ljava/util/function/Supplier;", ConfHook.hook_async_supplier_patterns,
						ConfHook.hook_async_supplier_point));
			}
			if (ConfHook._has_async_runnable) {
				temp.add(new AsyncWrapSubTxASM("Ljava/lang/Runnable;", ConfHook.hook_async_runnable_patterns,
						ConfHook.hook_async_runnable_point));
			}
			if (ConfHook._has_async_consumer) {
				temp.add(new AsyncWrapSubTxASM("Ljava/util/function/Consumer;", ConfHook.hook_async_consumer_patterns,
						ConfHook.hook_async_consumer_point));
			}
			if (ConfHook._has_async_future) {
				temp.add(new AsyncWrapSubTxASM("Ljava/util/concurrent/Future;", ConfHook.hook_async_future_patterns,
						ConfHook.hook_async_future_point));
			}
			if (ConfHook._has_async_function) {
				temp.add(new AsyncWrapSubTxASM("Ljava/util/function/Function;", ConfHook.hook_async_function_patterns,
						ConfHook.hook_async_function_point));
			}
		}

		if (ConfHook.hooklog_enabled) {
			temp.add(new LogBackASM());
			temp.add(new TomcatLogASM());
			temp.add(new LogCustomASM());
			temp.add(new LogSinkLog4jASM());
			temp.add(new LoggerUtilASM());
		}

		if (ConfHook.hook_thread_start_enabled) {
			temp.add(new ThreadStartASM());
		}

		if (ConfHook.hook_reactor_methods_enabled) {
			temp.add(new MethodReactorASM());
		}

		// Publishing by a single assignment means transform sees either the old list or the
		// complete new one, never a partly built list.
		asms = temp;
	}

	private IntSet asynchook = new IntSet();
	/**
	 * Name of the class that most recently entered the rewriter chain; shared by all threads.
	 */
	public static String hookingClass;

	public byte[] transform(ClassLoader loader, String className, Class classBeingRedefined,
			ProtectionDomain protectionDomain, byte[] classfileBuffer) throws IllegalClassFormatException {
		try {
			// Set before the null check so the finally block always has something to clear.
			hookingCtx.set(loader);
			if (className == null) {
				return null;
			}
			// Deferral and the boot-loader cut apply only to first loads; redefinitions go
			// straight to the normal filters.
			if (classBeingRedefined == null) {
				// Returning null leaves the class unchanged now; the runner receives the loader,
				// name and bytes to handle later.
				if (asynchook.contains(className.hashCode())) {
					AsyncRunner.getInstance().add(loader, className, classfileBuffer);
					return null;
				}
				// A null loader means the bootstrap loader; boot classes not deferred above are
				// skipped on first load.
				if (loader == null)
					return null;
			}
			if (ignoreInstrument(className, loader == null)) {
				return null;
			}

			// On Java 9 and later, the first sight of java/sql/Driver or java/sql/Connection while
			// the Java 8 SQL tracer is still installed swaps in one created for this class's
			// loader.
			if (SystemUtil.IS_JAVA_OVER9() && TraceSQL.isql == SqlTraceFactory.java8
					&& ("java/sql/Driver".equals(className) || "java/sql/Connection".equals(className))) {
				TraceSQL.isql = SqlTraceFactory.create(loader);
			}

			final ClassDesc classDesc = new ClassDesc();
			ClassReader cr = new ClassReader(classfileBuffer);
			// A header-only pass: the visitor records version, access, name, super class and
			// interfaces into classDesc, which getClassWriter and the rewriters read.
			cr.accept(new ClassVisitor(IASM.API) {
				public void visit(int version, int access, String name, String signature, String superName,
						String[] interfaces) {
					super.visit(version, access, name, signature, superName, interfaces);
					classDesc.version = version;
					classDesc.access = access;
					classDesc.name = name;
					classDesc.superName = superName;
					classDesc.interfaces = interfaces;
				}
			}, 0);
			classDesc.classBeingRedefined = classBeingRedefined;
			// Interfaces are returned unchanged.
			if (AsmUtil.isInterface(cr.getAccess())) {
				return null;
			}

			byte[] originClassfileBuffer = classfileBuffer;
			if (WeaveMain.hasWeave()) {
				classfileBuffer = WeaveMain.weaving(loader, classfileBuffer, classDesc);
			}

			hookingClass = className;
			ClassWriter cw = getClassWriter(classDesc);
			ClassVisitor cv = cw;

			// Copied to a local so a concurrent reload cannot change the list while the loop runs.
			List<IASM> workAsms = asms;
			int max = workAsms.size();
			for (int i = 0; i < max; i++) {
				// Refreshed each round so every rewriter sees the bytes produced by the ones
				// before it.
				classDesc.bytes = classfileBuffer;
				cv = workAsms.get(i).transform(cv, className, classDesc);
				// A rewriter that returns the writer itself made no change; otherwise the current
				// bytes are read through its visitor into the writer, the result becomes the new
				// input and a new writer is made for the next rewriter. Example: with three
				// rewriters where only the second wraps, the class is rewritten once and the third
				// rewriter sees that output.
				if (cv != cw) {
					cr = new ClassReader(classfileBuffer);
					cr.accept(cv, ClassReader.EXPAND_FRAMES);
					classfileBuffer = cw.toByteArray();
					cv = cw = getClassWriter(classDesc);
				}
			}

			// The reference comparison dumps whenever weaving or any rewriter produced a new
			// array; failures to save are swallowed so dumping never affects class loading.
			if (ConfHook.hook_dump_enabled && classfileBuffer != null && originClassfileBuffer != classfileBuffer) {
				try {
					File dumpFile = new File(ConfHook.getDumpBase(), className.replace('/', '.') + ".class");
					FileUtil.save(dumpFile, classfileBuffer);
				} catch (Throwable e) {
				}
			}

			// A STOP thrown anywhere above ends the call with null and no log entry.
			return classfileBuffer;
		} catch (STOP stop) {
		} catch (Throwable t) {
			// hook_err_stack starts at 1, so the first failure, or every failure while debug is
			// on, is logged with its stack trace; later failures go through the overload taking 10
			// and carry no stack trace.
			if (ConfHook.debug_hook_error_enabled || hook_err_stack > 0) {
				hook_err_stack--;
				Logger.println("ClassFileTransformer", "Transformer " + className + " " + t, t);
				return null;
			}
			Logger.println("ClassFileTransformer", 10, "Transformer " + className + " " + t);
		} finally {
			hookingCtx.set(null);
		}
		return null;
	}

	private static int hook_err_stack = 1;

	/**
	 * Decides whether a class is skipped; checks run in order and the first match wins, so the
	 * valvadex/v1/ exception takes precedence over the configured ignore lists.
	 */
	public boolean ignoreInstrument(String className, boolean isBoot) {
		// The agent's own classes are never instrumented, except those under valvadex/v1/.
		if (className.startsWith("valvadex/")) {
			if (className.startsWith("valvadex/v1/")) {
				return false;
			} else {
				return true;
			}
		}

		if (className.startsWith("org/hyperic/")) {
			return true;
		}

		if (ConfHook.isBciIgnorePackages(className)) {
			return true;
		}

		if (ConfHook.hook_ignore_classes.hasKey(className)) {
			return true;
		}

		// Boot-loaded classes pass only if listed for async hooking; with async hooking disabled
		// the set is empty and every boot class is skipped.
		if (isBoot && !asynchook.contains(className.hashCode())) {
			return true;
		}
		return false;
	}

	/**
	 * COMPUTE_FRAMES makes the writer recompute stack map frames, which class files from version 7
	 * on need for verification; the older formats listed below only get max stack and locals
	 * recomputed.
	 */
	public static ClassWriter getClassWriter(ClassDesc classDesc) {
		ClassWriter cw;
		// class files up to Java 6 get no computed frames
		switch (classDesc.version) {
		case 45:
		case Opcodes.V1_2:
		case Opcodes.V1_3:
		case Opcodes.V1_4:
		case Opcodes.V1_5:
		case Opcodes.V1_6:
		case Opcodes.V1_1:
			cw = new ValvaDexClassWriter(ClassWriter.COMPUTE_MAXS);
			break;
		default:
			cw = new ValvaDexClassWriter(ClassWriter.COMPUTE_MAXS | ClassWriter.COMPUTE_FRAMES);
		}
		return cw;
	}
}
