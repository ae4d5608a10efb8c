/*
 * Contract for a command engine that runs a parsed invocation to a result and computes
 * tab-completion suggestions for the same invocation.
 */
package com.beldezo.inscribe.libs.volmlib.util.director.runtime;

import java.util.List;

public interface DirectorCommandEngine {

    DirectorExecutionResult execute(DirectorInvocation invocation);

    List<String> tabComplete(DirectorInvocation invocation);
}
