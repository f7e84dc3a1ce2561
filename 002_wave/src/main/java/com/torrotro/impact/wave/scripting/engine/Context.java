/*
 * Concrete context used by ComputingGraph. It adds nothing and passes every constructor argument
 * on to ContextBase, which supplies the futures, emitter and opener the graph reads.
 */
package com.torrotro.impact.wave.scripting.engine;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

public class Context extends ContextBase<Context> {
    public Context(ObjectWrapper<?, Context> openedBy, String comment, Class<?>[] destinations, List<Object> bucket, AtomicInteger counter, Function<ObjectWrapper<?, Context>, CompletableFuture<Void>> acceptor) {
        super(openedBy, comment, destinations, bucket, counter, acceptor);
    }

}
