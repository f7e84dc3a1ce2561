/*
 * Wraps a plain function as a terminal handler that accepts objects of one class and emits
 * nothing. The function's result goes back to the graph with no emitter context, so a returned
 * CompletionStage is awaited and any other value is ignored.
 */
package com.torrotro.impact.wave.scripting.engine;

import io.vavr.CheckedFunction1;

import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CapturingHandler<S, C extends ContextBase<C>> extends Handler<S, C> {

    private static final Logger logger = LoggerFactory.getLogger(CapturingHandler.class);

    private final Class<S> src;
    private final CheckedFunction1<S, Object> fn;

    public CapturingHandler(Class<S> c, CheckedFunction1<S, Object> f) {
        super(Element.makeGenericName("capture", c), c, new Class[0], new Class[0]);
        this.src = c;
        this.fn = f;
    }

    @Override
    public CompletableFuture<Void> handle(ComputingGraphBase<?, C> computingGraph, ObjectWrapper<?, C> object) {
        try {
            logger.info("Going to call +");
            Object result = null;
            try {
                // Unchecked cast: the graph picks handlers by the exact runtime class, so an
                // object routed here is of class S.
                result = fn.apply((S) object.getObject());
            } finally {
                logger.info("Going to call -");
            }
            return computingGraph.handleHandlerResult(object, null, result, false);
        } catch (Throwable t) {
            logger.error("Uncatched exception: ", t);
            // A failure becomes a future that completes exceptionally on the async pool, so the
            // graph's result chain fails and innerCompute receives the throwable.
            return computingGraph.handleHandlerResult(object, null, CompletableFuture.completedFuture(null).thenApplyAsync(r -> {
                throw new IllegalStateException(t);
            }), false);
        }
    }
}
