/*
 * Runs a user function once per wrapped input and forwards the result to the graph. For each
 * object it builds a fresh context, records the object's class with the run, calls the function
 * and gives the result to handleHandlerResult. Any failure is turned into a future that completes
 * exceptionally and is sent down that same path.
 */
package com.torrotro.impact.wave.scripting.engine;

import io.vavr.CheckedFunction2;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MappingHandler<S, C extends ContextBase<C>> extends Handler<S, C> {
    private static final Logger logger = LoggerFactory.getLogger(MappingHandler.class);
    private final Class<S> src;
    private final Class<?>[] dst;
    private final CheckedFunction2<ObjectWrapper<S, C>, C, Object> fn;

    public MappingHandler(String name,
                          Class<S> src,
                          Class<?>[] dst,
                          CheckedFunction2<ObjectWrapper<S, C>, C, Object> fn
    ) {
        super(name, src, new Class[0], dst);
        this.src = src;
        this.dst = dst;
        this.fn = fn;
    }

    @Override
    public CompletableFuture<Void> handle(ComputingGraphBase<?, C> computingGraph, ObjectWrapper<?, C> object) {
        // The context is built outside the try, so a failure here is thrown to the caller. It uses
        // the inherited destinations, which include LogMessage and ErrorMessage, and a new counter
        // that starts at zero.
        C context = computingGraph.makeContext(object, "map", new AtomicInteger(0), null, destinations);
        try {
            object.rememberProcessedClass();
            Object result = null;
            logger.info("Going to call +");
            try {
                //noinspection unchecked
                result = fn.apply((ObjectWrapper<S, C>) object, context);
            } finally {
                logger.info("Going to call -");
            }
            // This call is inside the try, so an exception from handleHandlerResult itself also
            // reaches the catch block.
            return computingGraph.handleHandlerResult(object, context, result, false);
        } catch (Throwable throwable) {
            // The throwable is rethrown inside thenComposeAsync, so the returned future fails with
            // an IllegalStateException instead of this method throwing.
            return computingGraph.handleHandlerResult(object, context, CompletableFuture.completedFuture(null).thenComposeAsync(unused -> {
                throw new IllegalStateException(throwable);
            }), false);
        }
    }
}
