/*
 * An ASM class tree with lookup indexes: once a reader has filled it, buildNormal maps each
 * method, by name and descriptor, to its node and its position in the methods list, and each field
 * by name. WeavePackage sets the owning plug-in and the prefix.
 */
package valvadex.agent.asm.weaving;

import java.util.HashMap;
import java.util.Map;

import valvadex.agent.asm.IASM;
import valvadex.org.objectweb.asm.commons.Method;
import valvadex.org.objectweb.asm.tree.ClassNode;
import valvadex.org.objectweb.asm.tree.FieldNode;
import valvadex.org.objectweb.asm.tree.MethodNode;
import valvadex.util.LinkedMap;

/**
 * A class as a tree, with its methods by name and descriptor and its fields by name.
 */
public class ClassNodeX extends ClassNode {
	public LinkedMap<Method, MethodNodeWrap> methodMap = new LinkedMap<Method, MethodNodeWrap>();
	public Map<String, FieldNode> fieldMap = new HashMap<String, FieldNode>();
	public WeavePackage parent;
	public boolean hasPrefix;
	public String prefix;

	public ClassNodeX() {
		// ASM's no-argument tree constructors reject subclasses, so the API level must be given
		// here.
		super(IASM.API);
	}

	public void buildNormal() {
		for (int i = 0; i < methods.size(); i++) {
			MethodNode m = methods.get(i);
			methodMap.put(new Method(m.name, m.desc), new MethodNodeWrap(i, m));
		}
		for (FieldNode f : fields) {
			fieldMap.put(f.name, f);
		}
	}
}
