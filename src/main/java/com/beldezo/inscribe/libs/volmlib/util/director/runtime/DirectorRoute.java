/*
 * Pairs a resolved runtime node with the arguments left over after routing, and can rebuild the
 * command path from the tree.
 */
package com.beldezo.inscribe.libs.volmlib.util.director.runtime;

import java.util.ArrayList;
import java.util.List;

public record DirectorRoute(DirectorRuntimeNode node, List<String> remainingArgs) {

    public DirectorRoute {
        // A null argument list becomes empty, and any other list is copied immutably, so later
        // changes to the caller's list never reach the route.
        remainingArgs = remainingArgs == null ? List.of() : List.copyOf(remainingArgs);
    }

    public boolean invocable() {
        return node != null && node.isInvocable();
    }

    /**
     * Walks parent links up from the node, prepending each name, and stops before the root (the
     * node with no parent); a chain root → "give" → "item" yields ["give", "item"], and a null
     * node yields an empty list.
     */
    public List<String> path() {
        List<String> names = new ArrayList<>();
        DirectorRuntimeNode cursor = node;
        while (cursor != null && cursor.getParent() != null) {
            names.add(0, cursor.getDescriptor().getName());
            cursor = cursor.getParent();
        }
        return List.copyOf(names);
    }
}
