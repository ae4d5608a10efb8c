/*
 * Static entry point that only wraps the DirectorRuntimeEngine constructor, so an unannotated root
 * surfaces as that constructor's IllegalArgumentException.
 */
package com.beldezo.inscribe.libs.volmlib.util.director.compat;

import com.beldezo.inscribe.libs.volmlib.util.director.DirectorEngineOptions;
import com.beldezo.inscribe.libs.volmlib.util.director.runtime.DirectorRuntimeEngine;

public final class DirectorEngineFactory {

    private DirectorEngineFactory() {
    }

    /** Builds the command tree from the @Director-annotated root object. */
    public static DirectorRuntimeEngine create(Object root, DirectorEngineOptions options) {
        return new DirectorRuntimeEngine(root, options);
    }
}
