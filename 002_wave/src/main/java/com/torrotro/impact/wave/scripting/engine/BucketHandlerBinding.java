/*
 * Bundles per-class callbacks, wrapper callbacks, a finish callback, a finished flag, a counter
 * and their context. Each getter returns the live instance, so callers change these in place.
 */
package com.torrotro.impact.wave.scripting.engine;

import io.vavr.CheckedFunction0;
import io.vavr.CheckedFunction1;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class BucketHandlerBinding<C extends ContextBase<C>> {

    /**
     * Keyed by object class. The function's input is a wildcard, so a caller must cast the object
     * to the key's class before applying it.
     */
    private final Map<Class<?>, CheckedFunction1<?, Object>> consumers = new HashMap<>();
    private final Map<Class<?>, CheckedFunction1<ObjectWrapper<?, C>, Object>> wrapperConsumers = new HashMap<>();
    private CheckedFunction0<Object> onFinish;
    private final AtomicBoolean finished = new AtomicBoolean(false);
    private final AtomicInteger counter = new AtomicInteger(0);
    private final C context;

    public BucketHandlerBinding(C context) {
        this.context = context;
    }

    public Map<Class<?>, CheckedFunction1<?, Object>> getConsumers() {
        return consumers;
    }

    public CheckedFunction0<Object> getOnFinish() {
        return onFinish;
    }

    /**
     * Returns this as a raw type so calls can be chained.
     */
    public BucketHandlerBinding setOnFinish(CheckedFunction0<Object> onFinish) {
        this.onFinish = onFinish;
        return this;
    }

    public AtomicBoolean getFinished() {
        return finished;
    }

    public AtomicInteger getCounter() {
        return counter;
    }

    public ContextBase getContext() {
        return context;
    }

    public Map<Class<?>, CheckedFunction1<ObjectWrapper<?, C>, Object>> getWrapperConsumers() {
        return wrapperConsumers;
    }
}
