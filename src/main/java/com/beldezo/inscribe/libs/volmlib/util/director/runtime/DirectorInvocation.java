package com.beldezo.inscribe.libs.volmlib.util.director.runtime;

import java.util.List;

/**
 * One command call: who sent it and the words after the label.
 */
public final class DirectorInvocation {
    private final DirectorSender sender;
    private final List<String> args;

    public DirectorInvocation(DirectorSender sender, String label, List<String> args) {
        this.sender = sender;
        this.args = args == null ? List.of() : List.copyOf(args);
    }

    public DirectorSender getSender() {
        return sender;
    }

    public List<String> getArgs() {
        return args;
    }
}
