/*
 * Runs a user-defined reduction for each group-by bucket within each Run. On the first object of a
 * bucket, handle creates a binding with its own context and calls the user handler once. Through
 * the ReduceBucketStream callbacks, that handler registers per-class consumers and an optional
 * onFinish. Each later object is fed to the consumer registered for its class. Bucket counters are
 * driven through triggerReduceCounters; when a count settles at zero, ReducingBuckets calls
 * finish, which runs onFinish at most once per binding. Results from consumers and onFinish go to
 * the graph's handleHandlerResult.
 */
package com.torrotro.impact.wave.scripting.engine;

import io.vavr.CheckedConsumer;
import io.vavr.CheckedFunction0;
import io.vavr.CheckedFunction1;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReducingHandler<S, C extends ContextBase<C>> extends Handler<S, C> {
    private static final Logger logger = LoggerFactory.getLogger(ReducingHandler.class);
    private final ReduceGroupBy[] reduceGroupByCriteria;
    private final CheckedConsumer<ReduceBucketStream<S, C>> handler;
    private final ComputingGraphBase computingGraph;

    public ReducingHandler(String name, Class<S> src, Class<?>[] otherSource, Class<?>[] destinations, ReduceGroupBy[] reduceGroupByCriteria, CheckedConsumer<ReduceBucketStream<S, C>> handler, ComputingGraphBase computingGraph) {
        super(name, src, otherSource, destinations);

        this.reduceGroupByCriteria = reduceGroupByCriteria;
        this.handler = handler;
        this.computingGraph = computingGraph;

    }

    public ReduceGroupBy<?>[] getGroupBys() {
        return reduceGroupByCriteria;
    }

    @Override
    public CompletableFuture<Void> handle(ComputingGraphBase<?, C> computingGraph, ObjectWrapper<?, C> object) {
        // The bucket key is the group-by value list recorded for this handler's first source
        // class. finish only finds this binding if triggerReduceCounters is given an equal key.
        List<Object> bucket = object.getReducingGroupByValues().get(firstSource);

        BucketHandlerBinding<C> buck;
        // Locking this handler makes binding creation, including the user handler call, happen one
        // at a time across all buckets and runs of this handler. computeIfAbsent keeps it to one
        // binding per bucket key per run.
        synchronized (this) {
            buck = object.getRun().getReducerState(this).getBucketHandlerBindingMap().computeIfAbsent(bucket, b -> {
                // Each bucket gets a fresh context built from its first object, tagged "reduce",
                // with a new zero counter, the bucket key and the destinations.
                BucketHandlerBinding<C> bb = new BucketHandlerBinding<>(computingGraph.makeContext(object, "reduce", new AtomicInteger(0), bucket, destinations));
                try {
                    handler.accept(new ReduceBucketStream<S, C>() {
                        @Override
                        public List<Object> getBucket() {
                            return bucket;
                        }

                        @Override
                        public void onFinish(CheckedFunction0<Object> onFinish) {
                            bb.setOnFinish(onFinish);
                        }

                        @SuppressWarnings("unchecked")
                        @Override
                        public void get(CheckedFunction1<S, Object> consumer) {
                            // A plain get registers under the first source class, so it only sees
                            // objects whose runtime class is that key.
                            bb.getConsumers().put(firstSource, consumer);
                        }

                        @SuppressWarnings("unchecked")
                        @Override
                        public <T> void get(Class<T> klass, CheckedFunction1<T, Object> consumer) {
                            bb.getConsumers().put(klass, consumer);
                        }

                        @SuppressWarnings("unchecked")
                        @Override
                        public <T> void getWrapper(Class<T> klass, CheckedFunction1<ObjectWrapper<T, C>, Object> consumer) {

                            // Wrapper consumers are stored apart from plain ones, and handle
                            // rejects a class that has both.
                            bb.getWrapperConsumers().put(klass, (CheckedFunction1) consumer);
                        }

                        @Override
                        public ReduceBucketStream<S, C> emit(Object... events) {
                            // Emits go through the bucket's shared context, not through the
                            // context of the object currently being processed.
                            bb.getContext().emit(events);
                            return this;
                        }

                        @Override
                        public boolean isAllowedToEmit(Object... event) {
                            return bb.getContext().isAllowedToEmit(event);
                        }

                        @Override
                        public ReduceBucketStream<S, C> error(String str, Object... args) {
                            bb.getContext().error(str, args);
                            return this;
                        }

                        @Override
                        public ReduceBucketStream<S, C> warn(String str, Object... args) {
                            bb.getContext().warn(str, args);
                            return this;
                        }

                        @Override
                        public ReduceBucketStream<S, C> info(String str, Object... args) {
                            bb.getContext().info(str, args);
                            return this;
                        }

                        @Override
                        public ReduceBucketStream<S, C> debug(String str, Object... args) {
                            bb.getContext().debug(str, args);
                            return this;
                        }

                        @Override
                        public C ctx() {
                            return (C) bb.getContext();
                        }

                    });
                } catch (Throwable throwable) {
                    // A failing user handler leaves no binding stored, because computeIfAbsent
                    // records nothing when its function throws. The exception reaches the caller,
                    // and the next object of that bucket runs the handler again.
                    logger.error("Uncatched exception: ", throwable);
                    throw new IllegalStateException(throwable);
                }
                return bb;
            });
        }
        // Lookups key on the object's exact runtime class. If neither kind of consumer is found, r
        // stays null and null goes to handleHandlerResult.
        @SuppressWarnings("unchecked") CheckedFunction1<Object, Object> bucketClassSpecificConsumer = (CheckedFunction1) buck.getConsumers().get(object.getObject().getClass());
        @SuppressWarnings("unchecked") CheckedFunction1<ObjectWrapper<?, C>, Object> bucketRawClassSpecificConsumer = (CheckedFunction1) buck.getWrapperConsumers().get(object.getObject().getClass());
        C ctx = (C) buck.getContext();
        // This runs before any consumer, so it happens even when a consumer then fails.
        object.rememberProcessedClass();
        try {
            Object r = null;
            // Locking the binding stops consumers of one bucket from running at the same time as
            // each other, or as finish, which locks the same binding.
            synchronized (buck) {
                if (bucketClassSpecificConsumer != null && bucketRawClassSpecificConsumer != null) {
                    throw new IllegalStateException("You can register either get or getWrapper for same class, not both");
                }
                if (bucketClassSpecificConsumer != null) {
                    logger.info("Going to call + reduce");
                    try {
                        r = bucketClassSpecificConsumer.apply(object.getObject());
                    } finally {
                        logger.info("Going to call - reduce");
                    }
                }
                if (bucketRawClassSpecificConsumer != null) {
                    logger.info("Going to call + raw reduce");
                    try {
                        r = bucketRawClassSpecificConsumer.apply(object);
                    } finally {
                        logger.info("Going to call - raw reduce");
                    }
                }
            }
            // A normal result is passed without a context; only the failure path passes the
            // bucket's context.
            return computingGraph.handleHandlerResult(object, null, r, false);
        } catch (Throwable throwable) {
            logger.error("Uncatched exception: ", throwable);
            // The throwable becomes a future that fails asynchronously, so errors reach the graph
            // along the same future-based path as results.
            return computingGraph.handleHandlerResult(object, ctx, CompletableFuture.completedFuture(null).thenComposeAsync(x -> {
                throw new IllegalStateException(throwable);
            }), false);
        }
    }

    /**
     * Counting is per run. The run's ReducerState for this handler owns the ReducingBuckets, so
     * the same bucket key in two runs is counted separately.
     */
    public CompletableFuture<Void> triggerReduceCounters(List<Object> bucket, int by, ObjectWrapper<?, C> t) {
        return t.getRun().getReducerState(this).getReducingBuckets().triggerCounters(bucket, by, t);
    }

    @SuppressWarnings("unchecked")
    public CompletableFuture<Void> finish(List<Object> doneBucket, BucketHandlerBinding bb, ObjectWrapper<?, C> t) {
        // With no binding or no onFinish there is nothing to run, and the bucket completes at
        // once.
        if (bb == null || bb.getOnFinish() == null) return CompletableFuture.completedFuture(null);
        synchronized (bb) {
            C ctx = (C) bb.getContext();
            try {
                // getAndSet marks the binding finished before onFinish runs. A second zero for the
                // same bucket therefore throws instead of running onFinish twice, and an onFinish
                // that throws still counts as finished.
                if (bb.getFinished().getAndSet(true)) {
                    String msg = "Reducer bucket [" + getName() + "] onFinish already called once, trying to call another time for [" + doneBucket.toString() + "] on [" + t.toString() + "]";
                    logger.error(msg);
                    throw new IllegalStateException(msg);
                }
                logger.info("Going to call + onFinish");
                Object r = null;
                try {
                    r = bb.getOnFinish().apply();
                } finally {
                    logger.info("Going to call - onFinish");
                }
                // The true flag is passed only here, after a successful onFinish.
                return computingGraph.handleHandlerResult(t, ctx, r, true);
            } catch (Throwable throwable) {
                logger.error("Uncatched exception: ", throwable);
                return computingGraph.handleHandlerResult(t, ctx, CompletableFuture.completedFuture(null).thenComposeAsync(x -> {
                    throw new IllegalStateException(throwable);
                }), false);
            }
        }
    }
}
