package com.beldezo.inscribe.libs.volmlib.util.director.context;

import com.beldezo.inscribe.libs.volmlib.util.director.runtime.DirectorInvocation;

import java.util.HashMap;
import java.util.Map;

/**
 * Supplies contextual parameters by type. A provider may return null when it has nothing for the
 * invocation; the engine then refuses a required parameter.
 */
public final class DirectorContextRegistry {
    private final Map<Class<?>, Provider<?>> providers = new HashMap<>();

    public <T> void register(Class<T> type, Provider<? extends T> provider) {
        providers.put(type, provider);
    }

    /** Null when no provider is registered for the type or it yields nothing. */
    public Object resolve(Class<?> type, DirectorInvocation invocation) {
        Provider<?> provider = providers.get(type);
        // Every contextual parameter is required; none has a fallback.
        return provider == null ? null : provider.provide(invocation, true);
    }

    @FunctionalInterface
    public interface Provider<T> {
        T provide(DirectorInvocation invocation, boolean required);
    }
}
