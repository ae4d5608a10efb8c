package com.beldezo.inscribe.libs.volmlib.util.director.runtime;

/**
 * Whether the engine ran a handler; when not, the message says why (unknown command, bad value).
 */
public final class DirectorExecutionResult {
    private static final DirectorExecutionResult HANDLED = new DirectorExecutionResult(true, "");

    private final boolean handled;
    private final String message;

    private DirectorExecutionResult(boolean handled, String message) {
        this.handled = handled;
        this.message = message;
    }

    public static DirectorExecutionResult handled() {
        return HANDLED;
    }

    public static DirectorExecutionResult unhandled(String reason) {
        return new DirectorExecutionResult(false, reason);
    }

    public boolean isHandled() {
        return handled;
    }

    public String getMessage() {
        return message;
    }
}
