package valvadex.agent.asm;

import valvadex.agent.ClassDesc;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.ClassVisitor;

/**
 * With hook_file_open_enabled, a file stream opened inside a transaction adds a message step with
 * its path. Only the constructor that opens is hooked; the others come through it.
 */
public class FileOpenASM extends IASM {
	private final boolean enabled = ConfHook.hook_file_open_enabled;

	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		// The constructors the other constructors delegate to, so each open is seen once.
		String open = "java/io/FileInputStream".equals(className) ? "(Ljava/io/File;)V"
				: "java/io/FileOutputStream".equals(className) ? "(Ljava/io/File;Z)V" : null;
		if (!enabled || open == null) {
			return cv;
		}
		// Argument 0 is the File, captured at entry before the open can throw.
		return new HookCV(cv, (access, name, desc, exceptions, mv) -> desc.equals(open)
				? new CaptureMV(access, name, desc, mv, 0, TraceMV.TX_HOOK, "fileOpen") : null, true);
	}
}
