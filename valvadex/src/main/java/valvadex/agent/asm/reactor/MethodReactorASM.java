/*
 * Turns Flux and Mono subscribeOrReturn and subscribe(CoreSubscriber) into a single
 * TxMethod.reactor call at entry, instead of the start-and-end wrap MethodASM would apply.
 */
package valvadex.agent.asm.reactor;

import valvadex.agent.asm.HookCV;
import valvadex.agent.asm.MethodASM;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.util.HashUtil;

/**
 * Each Reactor operator a subscription goes through becomes a step (TxMethod.reactor), up to
 * trace_reactor_count a transaction.
 */
public class MethodReactorASM extends MethodASM {
	public MethodReactorASM() {
		super("reactor.core.publisher.Flux*.subscribeOrReturn, reactor.core.publisher.Mono*.subscribeOrReturn,"
				+ "reactor.core.publisher.Flux*.subscribe(Lreactor/core/CoreSubscriber;)V,"
				+ "reactor.core.publisher.Mono*.subscribe(Lreactor/core/CoreSubscriber;)V");
	}

	protected MethodVisitor rewrite(int access, String desc, MethodVisitor mv, String name) {
		// The first argument is the class part of class.method, e.g.
		// reactor.core.publisher.FluxMap.subscribeOrReturn gives reactor.core.publisher.FluxMap;
		// the hash and full name follow.
		return HookCV.entry(mv, "valvadex/agent/api/trace/TxMethod", "reactor",
				"(Ljava/lang/String;ILjava/lang/String;)V", name.substring(0, name.lastIndexOf('.')), HashUtil.hash(name),
				name);
	}
}
