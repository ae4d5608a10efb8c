package com.beldezo.inscribe.libs.volmlib.util.diagnostics;

/** Captures the plug-in's own part of a debug report when it is requested. */
@FunctionalInterface
public interface DebugDumpContributor {
    Report capture();

    /** A fixed snapshot, read later off the main thread. */
    @FunctionalInterface
    interface Report {
        String text();
    }
}
