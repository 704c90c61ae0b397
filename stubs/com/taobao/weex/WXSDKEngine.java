/* Stand-in for the weex runtime (not served): the registry of modules that scripts reach by name. */
package com.taobao.weex;

import com.taobao.weex.common.WXException;
import com.taobao.weex.common.WXModule;

import java.util.LinkedHashMap;
import java.util.Map;

public class WXSDKEngine {
    private static final Map<String, Class<? extends WXModule>> modules = new LinkedHashMap<>();

    public static boolean registerModule(String name, Class<? extends WXModule> moduleClass) throws WXException {
        if (name == null || name.isEmpty() || moduleClass == null) {
            throw new WXException("invalid module: " + name);
        }
        modules.put(name, moduleClass);
        return true;
    }

    public static Class<? extends WXModule> getModule(String name) {
        return modules.get(name);
    }

    public abstract static class DestroyableModule extends WXModule {
        public abstract void destroy();
    }
}
