// Stands in for org.bukkit.event.Event.
package org.bukkit.event;

public abstract class Event {
    private final boolean async;

    protected Event() {
        this(false);
    }

    protected Event(boolean isAsync) {
        async = isAsync;
    }

    public final boolean isAsynchronous() { return async; }
}
