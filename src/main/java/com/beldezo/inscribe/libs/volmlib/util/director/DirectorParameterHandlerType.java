package com.beldezo.inscribe.libs.volmlib.util.director;

/**
 * Marker for parameter handler types; NoParameterHandler stands for "no custom handler".
 */
public interface DirectorParameterHandlerType {
}
