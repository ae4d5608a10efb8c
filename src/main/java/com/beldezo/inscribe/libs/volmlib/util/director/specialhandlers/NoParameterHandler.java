/*
 * Implements the parameter handler type with no members and a private constructor, so it can never
 * be instantiated and is only usable as a class reference.
 */
package com.beldezo.inscribe.libs.volmlib.util.director.specialhandlers;

import com.beldezo.inscribe.libs.volmlib.util.director.DirectorParameterHandlerType;

public final class NoParameterHandler implements DirectorParameterHandlerType {

    private NoParameterHandler() {
    }
}
