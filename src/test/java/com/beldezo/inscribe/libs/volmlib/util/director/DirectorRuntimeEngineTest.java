/*
 * Exercises the command engine built from annotated classes. Root is the tool command, with greet
 * and a hidden secret, and group commands reach Group, which shares Root's calls list and provides
 * set. Each test splits a text line into words and then executes, completes or asks for help on
 * it. A handled call appends a trace string to calls, and the dispatcher records each execution
 * mode and runs the task inline, so results are visible as soon as execute returns. A context
 * registry supplies the Ctx parameter only for Sender instances.
 */
package com.beldezo.inscribe.libs.volmlib.util.director;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beldezo.inscribe.libs.volmlib.util.director.annotations.Director;
import com.beldezo.inscribe.libs.volmlib.util.director.annotations.Param;
import com.beldezo.inscribe.libs.volmlib.util.director.compat.DirectorEngineFactory;
import com.beldezo.inscribe.libs.volmlib.util.director.context.DirectorContextRegistry;
import com.beldezo.inscribe.libs.volmlib.util.director.help.DirectorMiniMenu;
import com.beldezo.inscribe.libs.volmlib.util.director.runtime.DirectorExecutionMode;
import com.beldezo.inscribe.libs.volmlib.util.director.runtime.DirectorExecutionResult;
import com.beldezo.inscribe.libs.volmlib.util.director.runtime.DirectorInvocation;
import com.beldezo.inscribe.libs.volmlib.util.director.runtime.DirectorRuntimeEngine;
import com.beldezo.inscribe.libs.volmlib.util.director.runtime.DirectorSender;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class DirectorRuntimeEngineTest {
    private final Root root = new Root();
    /**
     * Filled by the dispatcher in execution order, one entry per dispatched call.
     */
    private final List<DirectorExecutionMode> modes = new ArrayList<>();
    private final DirectorRuntimeEngine engine;

    DirectorRuntimeEngineTest() {
        var contexts = new DirectorContextRegistry();
        // Like CommandService's context: only some senders yield a value.
        contexts.register(Ctx.class, (invocation, required) ->
                invocation.getSender() instanceof Sender sender ? new Ctx(sender.getName()) : null);
        // The dispatcher runs each task on the calling thread, so calls is already filled when
        // execute returns.
        engine = DirectorEngineFactory.create(root, DirectorEngineOptions.builder().contexts(contexts)
                .dispatcher((mode, task) -> { modes.add(mode); task.run(); }).build());
    }

    @Test
    void routesNamesAndAliasesAndFillsParameters() {
        // Names and aliases match regardless of case ("HI", "SET"), and parameters may be given by
        // position or as name=value in any order.
        for (var line : List.of("greet", "HI bob", "greet times=3 who=ann", "g set slow",
                "group SET loud=true mode=fast", "secret")) {
            assertTrue(run(new Sender(), line).isHandled(), line);
        }
        // Missing parameters take their defaults (who=world, times=1, loud=false), and alex comes
        // from the context, not from the line.
        assertEquals(List.of("alex:world x1", "alex:bob x1", "alex:ann x3", "slow/false", "fast/true", "secret"),
                root.calls);
        // greet is not marked sync and ran ASYNC; the fourth line, "g set slow", reached the sync
        // set command.
        assertEquals(DirectorExecutionMode.ASYNC, modes.getFirst());
        assertEquals(DirectorExecutionMode.SYNC, modes.get(3));
    }

    @Test
    void leavesBadInputUnhandled() {
        // Each line fails in a different way: empty input, an unknown name, a group with no child,
        // a non-numeric int, an unknown parameter, a missing required mode, surplus words and a
        // non-boolean flag.
        for (var line : List.of("", "nope", "group", "greet times=many", "greet colour=red", "group set",
                "greet a 2 extra", "group set fast loud=maybe")) {
            assertFalse(run(new Sender(), line).isHandled(), line);
        }
        // The contextual value comes only from the registry, which has none for this sender.
        assertFalse(run(null, "greet").isHandled());
        // None of the refused lines reached a method.
        assertTrue(root.calls.isEmpty());
    }

    @Test
    void resolvesHelpOnlyForGroupsWithoutHiddenEntries() {
        // Empty input and "help" both list the root's visible children; secret is hidden.
        assertEquals(List.of("greet", "group"), help(""));
        assertEquals(List.of("greet", "group"), help("help"));
        // An alias, in any case, gives the children of its group.
        assertEquals(List.of("set"), help("G"));
        // There is no help for leaf commands, hidden commands, unknown names, or help followed by
        // an extra word.
        for (var line : List.of("greet", "secret", "group set", "nope", "group nope", "group help 2")) {
            assertTrue(DirectorMiniMenu.resolveHelp(engine, words(line)).isEmpty(), line);
        }
    }

    @Test
    void completesChildrenAndParameterNames() {
        // Completing an empty word offers only the visible children.
        assertEquals(List.of("greet", "group"), complete(""));
        assertEquals(List.of("group"), complete("gro"));
        // After a command name, its non-contextual parameters are offered as name= in declaration
        // order, and ctx never appears.
        assertEquals(List.of("who=", "times="), complete("hi "));
        assertEquals(List.of("loud="), complete("g set l"));
        // An unknown name has nothing to complete.
        assertEquals(List.of(), complete("nope "));
    }

    private DirectorExecutionResult run(DirectorSender sender, String line) {
        return engine.execute(new DirectorInvocation(sender, "tool", words(line)));
    }

    private List<String> help(String line) {
        return DirectorMiniMenu.resolveHelp(engine, words(line)).orElseThrow().entries().stream()
                .map(node -> node.getDescriptor().getName()).toList();
    }

    private List<String> complete(String line) {
        // Splitting with limit -1 keeps a trailing empty word, so "hi " ends in an empty word that
        // is being completed.
        return engine.tabComplete(new DirectorInvocation(new Sender(), "tool", List.of(line.split(" ", -1))));
    }

    private static List<String> words(String line) {
        // An empty line must become no words, because "".split(" ") would return one empty word.
        return line.isEmpty() ? List.of() : List.of(line.split(" "));
    }

    record Ctx(String who) {
    }

    /**
     * Every instance reports the name alex, is not a player and drops its messages.
     */
    static final class Sender implements DirectorSender {
        @Override public String getName() { return "alex"; }
        @Override public boolean isPlayer() { return false; }
        @Override public void sendMessage(String message) { }
    }

    @Director(name = "tool", aliases = "t")
    static final class Root {
        /**
         * Shared with Group, so this one list records calls from both classes in order.
         */
        final List<String> calls = new ArrayList<>();
        private final Group group = new Group(calls);

        @Director(name = "greet", aliases = "hi")
        void greet(@Param(name = "who", defaultValue = "world") String who,
                   @Param(name = "times", defaultValue = "1") int times,
                   @Param(name = "ctx", contextual = true) Ctx ctx) {
            // ctx is never null here, because the engine refuses the call when the registry yields
            // no value.
            calls.add(ctx.who() + ":" + who + " x" + times);
        }

        @Director(name = "secret", hidden = true)
        void secret() {
            calls.add("secret");
        }
    }

    @Director(name = "group", aliases = "g")
    static final class Group {
        private final List<String> calls;

        Group(List<String> calls) {
            this.calls = calls;
        }

        @Director(name = "set", sync = true)
        void set(@Param(name = "mode") String mode, @Param(name = "loud", defaultValue = "false") boolean loud) {
            calls.add(mode + "/" + loud);
        }
    }
}
