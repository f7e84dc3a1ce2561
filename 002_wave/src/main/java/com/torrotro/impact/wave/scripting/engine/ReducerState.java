/*
 * Holds one reducing handler's state for a single run: the bucket-to-binding map that
 * ReducingHandler.handle fills, and the ReducingBuckets counters that decide when a bucket is
 * complete. Run creates one instance per handler, so counters and bindings from different runs
 * never mix.
 */
package com.torrotro.impact.wave.scripting.engine;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

class ReducerState<C extends ContextBase<C>> {

    private final ComputingGraphBase computingGraph;
    private final ReducingHandler<?, C> reducingHandler;
    private final Map<List<Object>, BucketHandlerBinding> bucketHandlerBindingMap = new ConcurrentHashMap<>();
    private final ReducingBuckets reducingBuckets;
    private Run run;

    ReducerState(ComputingGraphBase computingGraph, ReducingHandler<?, C> reducingHandler, Run run) {
        this.computingGraph = computingGraph;
        this.reducingHandler = reducingHandler;
        this.run = run;
        // The method reference sends each bucket whose count settles at zero to the handler's
        // finish. It passes along the binding stored under that exact bucket key, or null if
        // handle never created one for it.
        reducingBuckets = new ReducingBuckets<>(this::finish, run, reducingHandler.getName());
    }

    private CompletableFuture<Void> finish(List<Object> doneBucket, ObjectWrapper<?,C> t) {
        return reducingHandler.finish(doneBucket, bucketHandlerBindingMap.get(doneBucket), t);
    }

    public ComputingGraphBase getComputingGraph() {
        return computingGraph;
    }

    public ReducingHandler<?, C> getReducingHandler() {
        return reducingHandler;
    }

    public Map<List<Object>, BucketHandlerBinding> getBucketHandlerBindingMap() {
        return bucketHandlerBindingMap;
    }

    public ReducingBuckets getReducingBuckets() {
        return reducingBuckets;
    }
}
