/*
 * Turns a @Director-annotated object graph into a node tree once, in the constructor, and serves
 * it through route, execute and tabComplete. route walks the words down group nodes. execute
 * routes, binds the leftover words to the handler's parameters, and hands the reflective call to
 * the configured dispatcher. tabComplete offers child names or name= hints for the word being
 * typed. Group nodes carry no method, while command nodes carry the method and the object it is
 * called on.
 */
package com.beldezo.inscribe.libs.volmlib.util.director.runtime;

import com.beldezo.inscribe.libs.volmlib.util.director.DirectorEngineOptions;
import com.beldezo.inscribe.libs.volmlib.util.director.annotations.Director;
import com.beldezo.inscribe.libs.volmlib.util.director.annotations.Param;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Runs commands from a tree built out of @Director annotations: methods are commands, fields whose
 * type is @Director are subtrees. Leftover words fill @Param parameters by name=value or position.
 */
public final class DirectorRuntimeEngine implements DirectorCommandEngine {
    private final DirectorRuntimeNode root;
    private final DirectorEngineOptions options;

    public DirectorRuntimeEngine(Object root, DirectorEngineOptions options) {
        // Only the root's class must carry @Director; its annotation describes the root node.
        var director = root.getClass().getAnnotation(Director.class);
        if (director == null) {
            throw new IllegalArgumentException(root.getClass().getName() + " is not annotated @Director");
        }
        this.root = tree(root, director, null);
        this.options = options;
    }

    /** Follows the words down the tree as far as they name children; the rest stays as arguments. */
    public DirectorRoute route(List<String> args) {
        // Stops at the first command node or at the first word that names no child. For example,
        // ["admin","give","x=1"], with admin a group and give a command, ends at give with ["x=1"]
        // left, and an unknown first word leaves the root with all the words.
        var node = root;
        int used = 0;
        while (used < args.size() && !node.isInvocable()) {
            var child = node.child(args.get(used));
            if (child == null) break;
            node = child;
            used++;
        }
        return new DirectorRoute(node, args.subList(used, args.size()));
    }

    @Override
    public DirectorExecutionResult execute(DirectorInvocation invocation) {
        var route = route(invocation.getArgs());
        var node = route.node();
        // Unknown words and values that do not fit leave the call unhandled; the host shows help.
        var values = route.invocable() ? bind(node, route.remainingArgs(), invocation) : null;
        if (values == null) return new DirectorExecutionResult(false);
        // The node's sync flag picks the mode; handled means the call was passed to the
        // dispatcher, not that the handler has finished or succeeded.
        options.dispatcher().dispatch(node.getDescriptor().isSync() ? DirectorExecutionMode.SYNC
                : DirectorExecutionMode.ASYNC, () -> invoke(node, values));
        return new DirectorExecutionResult(true);
    }

    @Override
    public List<String> tabComplete(DirectorInvocation invocation) {
        // No words counts as one empty word, so every visible child of the root is offered.
        var args = invocation.getArgs().isEmpty() ? List.of("") : invocation.getArgs();
        // The last word is the one being typed; only the words before it are routed.
        var route = route(args.subList(0, args.size() - 1));
        var prefix = args.getLast().toLowerCase(Locale.ROOT);
        var offers = new ArrayList<String>();
        // At a command, each non-contextual @Param is offered as name=, whether or not it was
        // already given.
        if (route.invocable()) {
            for (var parameter : route.node().method.getParameters()) {
                var param = parameter.getAnnotation(Param.class);
                if (param != null && !param.contextual()) offers.add(param.name() + "=");
            }
        } else if (route.remainingArgs().isEmpty()) {
            for (var child : route.node().getChildren()) {
                if (!child.getDescriptor().isHidden()) offers.add(child.getDescriptor().getName());
            }
        }
        // The prefix match ignores case, so ad matches Admin.
        return offers.stream().filter(offer -> offer.toLowerCase(Locale.ROOT).startsWith(prefix)).toList();
    }

    private static DirectorRuntimeNode tree(Object target, Director director, DirectorRuntimeNode parent) {
        // A null method marks a group node.
        var node = new DirectorRuntimeNode(director, parent, target, null);
        // getDeclaredMethods covers only this class's own methods, so inherited handlers are not
        // picked up.
        for (var method : target.getClass().getDeclaredMethods()) {
            var child = method.getAnnotation(Director.class);
            if (child != null) {
                // Lets private handler methods be invoked later.
                method.setAccessible(true);
                node.children.add(new DirectorRuntimeNode(child, node, target, method));
            }
        }
        for (var field : target.getClass().getDeclaredFields()) {
            // The annotation is looked up on the field's type, not on the field itself; static
            // fields are skipped.
            var child = field.getType().getAnnotation(Director.class);
            if (child == null || Modifier.isStatic(field.getModifiers())) continue;
            try {
                field.setAccessible(true);
                var value = field.get(target);
                // A null field adds no subtree, and a non-null one is built recursively with this
                // node as parent.
                if (value != null) node.children.add(tree(value, child, node));
            } catch (IllegalAccessException failure) {
                throw new IllegalStateException("Cannot read command group " + field, failure);
            }
        }
        // Reflection gives no reliable declaration order, so help and completions list by name.
        node.children.sort(Comparator.comparing(entry -> entry.getDescriptor().getName()));
        return node;
    }

    /** The handler's arguments, or null when the words do not fit its parameters. */
    private Object[] bind(DirectorRuntimeNode node, List<String> args, DirectorInvocation invocation) {
        var parameters = node.method.getParameters();
        var named = new HashMap<String, String>();
        var positional = new ArrayList<String>();
        for (var arg : args) {
            int split = arg.indexOf('=');
            // A word without =, or one starting with it such as =x, counts as positional.
            if (split <= 0) {
                positional.add(arg);
                continue;
            }
            var name = arg.substring(0, split);
            var known = false;
            for (var parameter : parameters) {
                var param = parameter.getAnnotation(Param.class);
                // Names match non-contextual @Param names regardless of case; an unknown name
                // rejects the whole call.
                known |= param != null && !param.contextual() && param.name().equalsIgnoreCase(name);
            }
            if (!known) return null;
            // Stored in lower case, and a repeated name keeps its last value.
            named.put(name.toLowerCase(Locale.ROOT), arg.substring(split + 1));
        }
        var values = new Object[parameters.length];
        int next = 0;
        for (int index = 0; index < parameters.length; index++) {
            var parameter = parameters[index];
            var param = parameter.getAnnotation(Param.class);
            if (param != null && param.contextual()) {
                // A contextual parameter is never read from the words; a provider returning null,
                // or a missing provider, makes the call unfit.
                values[index] = options.contexts().resolve(parameter.getType(), invocation);
                if (values[index] == null) return null;
                continue;
            }
            // Without @Param, the reflected parameter name is looked up.
            var name = param == null ? parameter.getName() : param.name();
            var raw = named.get(name.toLowerCase(Locale.ROOT));
            // A named value comes first, then the next unused positional word, then the default.
            if (raw == null && next < positional.size()) raw = positional.get(next++);
            if (raw == null && param != null && !param.defaultValue().isEmpty()) raw = param.defaultValue();
            // No value and no default, or a value that convert rejects, ends binding with null.
            values[index] = raw == null ? null : convert(parameter.getType(), raw);
            if (values[index] == null) return null;
        }
        // Leftover positional words make the call unfit.
        return next < positional.size() ? null : values;
    }

    /** Only the types handlers take; null when the text does not fit. */
    private static Object convert(Class<?> type, String raw) {
        // String, boolean and int are converted and any other type gives null; a boolean accepts
        // only true or false in any case, so yes is rejected.
        if (type == String.class) return raw;
        if (type == boolean.class) {
            return raw.equalsIgnoreCase("true") || raw.equalsIgnoreCase("false") ? Boolean.parseBoolean(raw) : null;
        }
        try {
            // A non-number, or an int out of range such as 99999999999, gives null.
            return type == int.class ? Integer.parseInt(raw) : null;
        } catch (NumberFormatException notNumber) {
            return null;
        }
    }

    private static void invoke(DirectorRuntimeNode node, Object[] values) {
        try {
            node.method.invoke(node.target, values);
        } catch (InvocationTargetException failure) {
            // Handler failures keep their own type, so the caller's error handling sees them.
            if (failure.getCause() instanceof RuntimeException runtime) throw runtime;
            if (failure.getCause() instanceof Error error) throw error;
            // A checked exception from the handler is wrapped in IllegalStateException, with the
            // exception as its cause.
            throw new IllegalStateException(failure.getCause());
        } catch (IllegalAccessException failure) {
            // Access failures are also rethrown unchecked.
            throw new IllegalStateException(failure);
        }
    }
}
