/*
 * The two execution modes a dispatcher receives alongside each runnable.
 */
package com.beldezo.inscribe.libs.volmlib.util.director.runtime;

public enum DirectorExecutionMode {

    SYNC,
    ASYNC
}
