package valvadex.agent.asm;

import valvadex.agent.conf.ConfHook;
import valvadex.agent.counter.collection.CollectionHolder;
import valvadex.org.objectweb.asm.Type;

/**
 * Each new object of the classes of hook_collection_classes is handed to CollectionHolder.
 */
public class CollectionHolderASM extends ExceptionCreateASM {
	public CollectionHolderASM() {
		// Reuses the exception hook: each constructor hands this to CollectionHolder.add once
		// built.
		super(ConfHook.hook_collection_classes, Type.getInternalName(CollectionHolder.class), "add");
	}
}
