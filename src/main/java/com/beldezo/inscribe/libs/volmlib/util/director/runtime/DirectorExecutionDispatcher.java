/*
 * Abstraction that hands a runnable to some executor, given the mode the command asked for.
 */
package com.beldezo.inscribe.libs.volmlib.util.director.runtime;

@FunctionalInterface
public interface DirectorExecutionDispatcher {

    /**
     * Ignores the mode and runs the task on the calling thread before dispatch returns, so ASYNC
     * tasks also run synchronously here.
     */
    DirectorExecutionDispatcher IMMEDIATE = (mode, runnable) -> {
        runnable.run();
    };

    void dispatch(DirectorExecutionMode mode, Runnable runnable);
}
