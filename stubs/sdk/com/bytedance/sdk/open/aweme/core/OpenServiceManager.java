// Stand-in for the Douyin OpenSDK (com.bytedance.sdk.open.*, no registry serves it): the registry of SDK services by interface.
package com.bytedance.sdk.open.aweme.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class OpenServiceManager {
    private static final OpenServiceManager INSTANCE = new OpenServiceManager();
    private final Map<Class<?>, Object> services = new ConcurrentHashMap<>();

    private OpenServiceManager() {}

    public static OpenServiceManager getInst() {
        return INSTANCE;
    }

    public <T> void registerService(Class<T> type, T impl) {
        if (type != null && impl != null) services.put(type, impl);
    }

    public <T> T getService(Class<T> type) {
        Object impl = services.get(type);
        return impl == null ? null : type.cast(impl);
    }
}
