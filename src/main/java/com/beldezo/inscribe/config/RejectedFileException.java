/*
 * Signals a rejected file, keeping its name and a short reason apart from the combined message.
 */
package com.beldezo.inscribe.config;

import java.io.IOException;

public final class RejectedFileException extends IOException {
    private final String file;
    private final String reason;

    public RejectedFileException(String file, Throwable cause) {
        this(file, reason(cause), cause);
    }

    public RejectedFileException(String file, String reason, Throwable cause) {
        super(file + ": " + reason, cause);
        this.file = file;
        this.reason = reason;
    }

    public String file() {
        return file;
    }

    public String reason() {
        return reason;
    }

    /**
     * Walks the cause chain and keeps the last non-blank message, so the deepest explanation wins:
     * a wrapper saying load failed around a cause saying bad key yields bad key. With no message
     * anywhere, the outer exception's class name is used.
     */
    private static String reason(Throwable failure) {
        String result = null;
        for (Throwable cause = failure; cause != null; cause = cause.getCause())
            if (cause.getMessage() != null && !cause.getMessage().isBlank()) result = cause.getMessage();
        return result == null ? failure.getClass().getSimpleName() : result;
    }
}
