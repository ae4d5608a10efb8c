package com.beldezo.inscribe.libs.volmlib.util.director.runtime;

/**
 * Whether the engine ran a handler; unknown words and values that do not fit leave it unhandled.
 */
public record DirectorExecutionResult(boolean isHandled) {
}
