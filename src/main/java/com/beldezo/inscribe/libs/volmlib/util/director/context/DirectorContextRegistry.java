package com.beldezo.inscribe.libs.volmlib.util.director.context;

import com.beldezo.inscribe.libs.volmlib.util.director.runtime.DirectorInvocation;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Supplies contextual parameters by type. A provider may return null when it has nothing for the
 * invocation; the engine then refuses a required parameter.
 */
public final class DirectorContextRegistry {
    private final Map<Class<?>, Provider<?>> providers = new LinkedHashMap<>();

    public <T> void register(Class<T> type, Provider<? extends T> provider) {
        providers.put(type, provider);
    }

    /**
     * The exact type wins; otherwise the first provider registered for a subtype is used. Null
     * when no provider fits or it yields nothing.
     */
    public Object resolve(Class<?> type, DirectorInvocation invocation, boolean required) {
        Provider<?> provider = providers.get(type);
        for (var entry : providers.entrySet()) {
            if (provider == null && type.isAssignableFrom(entry.getKey())) provider = entry.getValue();
        }
        return provider == null ? null : provider.provide(invocation, required);
    }

    @FunctionalInterface
    public interface Provider<T> {
        T provide(DirectorInvocation invocation, boolean required);
    }
}
