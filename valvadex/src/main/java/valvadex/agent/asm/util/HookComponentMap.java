/*
 * Maps a class internal name to a per-method table of component names, so a hook can find the
 * component a method belongs to. putMethod creates a class's inner table on first use.
 * getMethodMap returns null for a class never added.
 */
package valvadex.agent.asm.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class HookComponentMap {

    private final Map map = new HashMap();

    public MethodComponentMap getMethodMap(String classInternalName) {
        return (MethodComponentMap) map.get(classInternalName);
    }

    public void putMethod(String classInternalName, String methodKey, String componentName) {
        MethodComponentMap m = (MethodComponentMap) map.get(classInternalName);
        if (m == null) {
            m = new MethodComponentMap();
            map.put(classInternalName, m);
        }
        m.put(methodKey, componentName);
    }

    public Set getHookedClasses() {
        // This is the live key view of the map, so later putMethod calls for new classes appear in
        // it.
        return map.keySet();
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }

    public int size() {
        return map.size();
    }

    public static class MethodComponentMap {

        private final Map map = new HashMap();

        public void put(String method, String component) {
            map.put(method, component);
        }

        /**
         * A bare-name key matches every overload and is tried first. For example, a key "log" wins
         * over "log(Ljava/util/logging/LogRecord;)V". The result is null when neither key is
         * present.
         */
        public String getComponent(String methodName, String methodDesc) {
            String component = (String) map.get(methodName);
            if (component == null) {
                component = (String) map.get(methodName + methodDesc);
            }
            return component;
        }

        public boolean isEmpty() {
            return map.isEmpty();
        }

        public Set keySet() {
            return map.keySet();
        }

        public int size() {
            return map.size();
        }
    }
}
