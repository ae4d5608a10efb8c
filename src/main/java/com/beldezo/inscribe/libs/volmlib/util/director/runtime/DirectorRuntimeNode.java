package com.beldezo.inscribe.libs.volmlib.util.director.runtime;

import com.beldezo.inscribe.libs.volmlib.util.director.annotations.Director;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A command group or command in the tree; invocable when it stands for an annotated method.
 */
public final class DirectorRuntimeNode {
    private final Descriptor descriptor;
    private final DirectorRuntimeNode parent;
    final List<DirectorRuntimeNode> children = new ArrayList<>();
    final Object target;
    final Method method;

    DirectorRuntimeNode(Director director, DirectorRuntimeNode parent, Object target, Method method) {
        this.descriptor = new Descriptor(director);
        this.parent = parent;
        this.target = target;
        this.method = method;
    }

    public Descriptor getDescriptor() {
        return descriptor;
    }

    public DirectorRuntimeNode getParent() {
        return parent;
    }

    public List<DirectorRuntimeNode> getChildren() {
        return Collections.unmodifiableList(children);
    }

    public boolean isInvocable() {
        return method != null;
    }

    /** The child whose name or alias equals the word, ignoring case; null when none does. */
    DirectorRuntimeNode child(String word) {
        for (var child : children) {
            if (child.descriptor.matches(word)) return child;
        }
        return null;
    }

    public static final class Descriptor {
        private final Director director;

        private Descriptor(Director director) {
            this.director = director;
        }

        public String getName() {
            return director.name();
        }

        public List<String> getAliases() {
            return List.of(director.aliases());
        }

        public String getDescription() {
            return director.description();
        }

        public String getDescriptionKey() {
            return director.descriptionKey();
        }

        public boolean isHidden() {
            return director.hidden();
        }

        public boolean isSync() {
            return director.sync();
        }

        boolean matches(String word) {
            return getName().equalsIgnoreCase(word)
                    || getAliases().stream().anyMatch(alias -> alias.equalsIgnoreCase(word));
        }
    }
}
