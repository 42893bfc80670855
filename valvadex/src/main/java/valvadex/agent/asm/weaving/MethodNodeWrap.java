package valvadex.agent.asm.weaving;

import valvadex.org.objectweb.asm.tree.MethodNode;

/**
 * A method of a class with its place in the class's method list.
 */
public class MethodNodeWrap {
	/**
	 * Must match the method's position in the owner's methods list.
	 */
	public int index;
	public MethodNode method;
	public boolean skip;
	public boolean hasChecked;
	public boolean isOriginMethodCall;

	public MethodNodeWrap(int index, MethodNode method) {
		this.index = index;
		this.method = method;
	}
}
