package valvadex.agent.asm;

import valvadex.agent.ClassDesc;
import valvadex.org.objectweb.asm.ClassVisitor;

/**
 * Socket.connect inside a transaction is a step with the address and the time it took.
 */
public class SocketASM extends IASM {

	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		if (!"java/net/Socket".equals(className)) {
			return cv;
		}
		// Only connect(SocketAddress, int) is rewritten. The one-argument connect is not matched
		// by this descriptor.
		return new HookCV(cv, (access, name, desc, exceptions, mv) -> !"connect".equals(name)
				|| !"(Ljava/net/SocketAddress;I)V".equals(desc) ? null
						: new TraceMV(access, desc, mv, HttpcASM.TRACE, "startSocket", "(Ljava/lang/Object;)Ljava/lang/Object;",
								"endSocket", "(Ljava/lang/Object;Ljava/lang/Throwable;)V") {
							// Local 1 is the SocketAddress argument; the timeout is not passed.
							protected void pushStartArgs() {
								mv.visitVarInsn(ALOAD, 1);
							}
						});
	}
}
