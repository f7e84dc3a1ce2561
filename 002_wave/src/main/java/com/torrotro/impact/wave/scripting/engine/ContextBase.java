/*
 * Collects the objects that one processing step emits for one wrapped input, and hands each of
 * them on. Every emit call first checks that the emitter is still open. It then rejects nulls and
 * any class outside the allowed destinations, and names each object from its class, the bucket
 * values and a shared counter. Each object is wrapped as a child of the opening wrapper through
 * that wrapper's run, and the wrapper is passed to the acceptor, whose future is kept for the
 * caller. After closeEmitter, every further emit throws, including the log helpers.
 */
package com.torrotro.impact.wave.scripting.engine;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * C is the concrete subclass, so the fluent methods can return (C) this; that cast only holds when
 * the subclass passes itself as C.
 */
public class ContextBase<C extends ContextBase<C>> {
    private static final Logger logger = LoggerFactory.getLogger(ContextBase.class);

    private final AtomicBoolean open = new AtomicBoolean(true);
    /**
     * One future from the acceptor per emitted object, in emit order; getFutures returns this live
     * list.
     */
    private final List<CompletableFuture<?>> futures = new ArrayList<>();
    private final ObjectWrapper<?, C> openedBy;
    private final String comment;
    private final Class<?>[] destinations;
    private final List<Object> bucket;
    private final AtomicInteger counter;
    private final Function<ObjectWrapper<?, C>, CompletableFuture<Void>> acceptor;

    public ContextBase(ObjectWrapper<?, C> openedBy,
                       String comment,
                       Class<?>[] destinations,
                       List<Object> bucket,
                       AtomicInteger counter,
                       Function<ObjectWrapper<?, C>, CompletableFuture<Void>> acceptor
    ) {
        this.openedBy = openedBy;
        this.comment = comment;
        this.destinations = destinations;
        this.bucket = bucket;
        this.counter = counter;
        this.acceptor = acceptor;
    }


    public List<CompletableFuture<?>> getFutures() {
        return futures;
    }

    public C closeEmitter() {
        open.set(false);
        return (C) this;
    }

    public ObjectWrapper<?, C> getOpenedBy() {
        return openedBy;
    }

    /**
     * The log helpers wrap their message in a LogMessage and emit it, so they go through the same
     * closed and destination checks. Handler always adds LogMessage to its destinations.
     */
    public C error(String msg, Object... args) {
        emit(new LogMessage(LogMessage.Level.ERROR, msg, args));
        return (C) this;
    }

    public C warn(String msg, Object... args) {
        emit(new LogMessage(LogMessage.Level.WARN, msg, args));
        return (C) this;
    }

    public C info(String msg, Object... args) {
        emit(new LogMessage(LogMessage.Level.INFO, msg, args));
        return (C) this;
    }

    public C debug(String msg, Object... args) {
        emit(new LogMessage(LogMessage.Level.DEBUG, msg, args));
        return (C) this;
    }

    public Object emit(Object... objects) {
        // The closed check comes first, so nothing from a call made after closeEmitter is wrapped
        // or accepted.
        if (!open.get()) {
            String msg = "Emitter is already closed: [" + openedBy.toString() + "], [" + comment + "]";
            logger.error(msg);
            throw new IllegalStateException(msg);
        }
        // Objects are handled one at a time: if the second of two objects fails the null or
        // destination check, the first has already been passed to the acceptor.
        for (Object object : objects) {
            Objects.requireNonNull(object, () -> "Emitted object should not be null, emitter for [" + openedBy.toString() + "]");

            validateDestinations(destinations, object, openedBy, true);

            // The counter is read only after validation, so a rejected object uses no number.
            // Example: a Foo with bucket ["a", 7] and the counter at 3 is named "Foo-a-7-3"; with
            // a null or empty bucket it is named "Foo-3".
            String name = object.getClass().getSimpleName() + "-" + createTuples(bucket, counter.getAndIncrement());
            ObjectWrapper<?, C> objectWrapper = openedBy.getRun().wrapObject(object, openedBy, name);
            futures.add(acceptor.apply(objectWrapper));
        }
        return null;
    }

    /**
     * Returns false at the first argument that is not an instance of any destination, null
     * included; with no arguments it returns true.
     */
    public boolean isAllowedToEmit(Object... args) {
        for (Object arg : args) {
            if (!validateDestinations(destinations, arg, openedBy, false)) {
                return false;
            }
        }
        return true;
    }

    private boolean validateDestinations(Class<?>[] destinations, Object object, ObjectWrapper<?, C> parent, boolean throwException) {
        for (Class<?> destination : destinations) {
            if (destination.isInstance(object)) {
                return true;
            }
        }
        if (throwException) {
            throw new IllegalStateException("Class [" + object.getClass().getName() + "] is not registered as output for processing stage for class [" + parent.getObject().getClass().getName() + "]");
        }
        return false;
    }

    private String createTuples(List<Object> bucket, int count) {
        if (bucket == null || bucket.isEmpty()) {
            return String.valueOf(count);
        } else {
            return Stream.concat(bucket.stream().map(Object::toString), Stream.of(String.valueOf(count))).collect(Collectors.joining("-"));
        }
    }
}
