/*
 * Holds the seven feedback keys of BukkitDebugDump with their English defaults; keys() exposes
 * them so a host can add them to its message catalog.
 */
package com.beldezo.inscribe.libs.volmlib.util.diagnostics;

import com.beldezo.inscribe.libs.volmlib.util.localization.MessageKey;
import com.beldezo.inscribe.libs.volmlib.util.localization.TextKey;

import java.util.List;

/** Feedback texts of BukkitDebugDump. */
public final class BukkitDebugMessages {
    /**
     * Placeholder names must match the arguments BukkitDebugDump builds: permission and command
     * here, then path, reason and url below.
     */
    static final TextKey DENIED = TextKey.of("debug.denied", "You need {permission} to run {command}.");
    static final TextKey BUSY = TextKey.of("debug.busy", "A report is already being written; run {command} again in a moment.");
    static final TextKey SAVED = TextKey.of("debug.saved", "Saved the diagnostic report to {path}.");
    static final TextKey FAILED = TextKey.of("debug.failed", "Could not write the diagnostic report: {reason}");
    static final TextKey UPLOADED = TextKey.of("debug.uploaded", "Uploaded the diagnostic report: {url}");
    static final TextKey UPLOAD_DISABLED = TextKey.of("debug.upload_disabled",
            "Uploads are disabled on this server; the report stays at {path}.");
    static final TextKey UPLOAD_FAILED = TextKey.of("debug.upload_failed",
            "Could not upload the report ({reason}); it stays at {path}.");

    private BukkitDebugMessages() {
    }

    public static List<MessageKey> keys() {
        // All seven keys in declaration order, as an immutable list.
        return List.of(DENIED, BUSY, SAVED, FAILED, UPLOADED, UPLOAD_DISABLED, UPLOAD_FAILED);
    }
}
