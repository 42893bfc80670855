package valvadex.agent.asm;

import valvadex.agent.AgentTransformer;
import valvadex.org.objectweb.asm.ClassWriter;

/**
 * Looks classes up in the loader of the class being rewritten, and takes java/lang/Object as the
 * common super class when they cannot be loaded, rather than failing the class.
 */
public class ValvaDexClassWriter extends ClassWriter {
	public ValvaDexClassWriter(int flags) {
		super(flags);
	}

	protected ClassLoader getClassLoader() {
		ClassLoader loader = AgentTransformer.hookingCtx.get();
		return loader != null ? loader : ClassLoader.getSystemClassLoader();
	}

	protected String getCommonSuperClass(String type1, String type2) {
		try {
			return super.getCommonSuperClass(type1, type2);
		} catch (Throwable t) {
			return "java/lang/Object";
		}
	}
}
