/*
 * Carries the context registry, text resolver and dispatcher that the runtime engine reads, and
 * the compact constructor rejects null for each. The builder starts from defaults, so a host sets
 * only what it changes and calls build last.
 */
package com.beldezo.inscribe.libs.volmlib.util.director;

import com.beldezo.inscribe.libs.volmlib.util.director.context.DirectorContextRegistry;
import com.beldezo.inscribe.libs.volmlib.util.director.runtime.DirectorExecutionDispatcher;

import java.util.Objects;

public record DirectorEngineOptions(DirectorContextRegistry contexts, DirectorTextResolver textResolver,
                                    DirectorExecutionDispatcher dispatcher) {

    public DirectorEngineOptions {
        Objects.requireNonNull(contexts, "contexts");
        Objects.requireNonNull(textResolver, "textResolver");
        Objects.requireNonNull(dispatcher, "dispatcher");
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        /**
         * Each builder gets its own empty registry, so providers registered through one builder do
         * not reach another.
         */
        private DirectorContextRegistry contexts = new DirectorContextRegistry();
        // Without a host resolver the English text is used as it is.
        private DirectorTextResolver textResolver = (key, arguments) -> key.english();
        private DirectorExecutionDispatcher dispatcher = DirectorExecutionDispatcher.IMMEDIATE;

        private Builder() {
        }

        public Builder contexts(DirectorContextRegistry contexts) {
            // Null is accepted here and only rejected when build calls the record constructor; the
            // same holds for the other two setters.
            this.contexts = contexts;
            return this;
        }

        public Builder textResolver(DirectorTextResolver textResolver) {
            this.textResolver = textResolver;
            return this;
        }

        public Builder dispatcher(DirectorExecutionDispatcher dispatcher) {
            this.dispatcher = dispatcher;
            return this;
        }

        public DirectorEngineOptions build() {
            return new DirectorEngineOptions(contexts, textResolver, dispatcher);
        }
    }
}
