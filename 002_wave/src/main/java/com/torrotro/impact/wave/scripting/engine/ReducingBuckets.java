/*
 * Counts outstanding work for each group-by bucket (a list of key values) and launches the reducer
 * for a bucket once its count returns to zero. Counts change only through triggerCounters, under
 * the instance lock. A zero bucket is held back while any broader bucket, one that has UNDEFINED
 * in some of its positions, still has a positive count. When such a broader bucket reaches zero,
 * triggerCounters rescans the held-back zero buckets it covers and launches the ones no longer
 * blocked. Launched reducers run asynchronously, and their futures are combined into the one
 * returned.
 */
package com.torrotro.impact.wave.scripting.engine;

import io.vavr.CheckedFunction2;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReducingBuckets<T> {
    private static final Logger logger = LoggerFactory.getLogger(ReducingBuckets.class);
    /**
     * Current count per bucket. An entry is dropped when its bucket is reduced, so a later
     * increment starts again from zero.
     */
    private final Map<List<Object>, AtomicInteger> buckets = new ConcurrentHashMap<>();
    private final Set<List<Object>> seen = new HashSet<>();
    /**
     * Buckets whose count is zero but whose reduction is still pending because a broader UNDEFINED
     * bucket was busy.
     */
    private final Set<List<Object>> zeroBuckets = new HashSet<>();
    private final CheckedFunction2<List<Object>, T, CompletableFuture<Void>> reducer;
    private final String name;
    private final Run run;

    public ReducingBuckets(CheckedFunction2<List<Object>, T, CompletableFuture<Void>> reducer, Run run, String name) {
        this.reducer = reducer;
        this.run = run;
        this.name = name;
    }

    public CompletableFuture<Void> triggerCounters(List<Object> bucket, int by, T t) {
        ArrayList<CompletableFuture<Void>> futures = new ArrayList<>();
        logger.info("{} going to synchronize", Thread.currentThread().getName());
        synchronized (this) {
            logger.info("{} synchronized", Thread.currentThread().getName());
            // The key is copied so that later changes to the caller's list cannot alter the map
            // key. Example: a count of 0 with by=+1 gives 1 and marks a start; then by=-1 gives 0
            // and attempts a launch.
            int value = buckets.computeIfAbsent(new ArrayList<>(bucket), b -> new AtomicInteger(0)).addAndGet(by);
            logger.info("{} triggerCounters [{}] {} {} {} {} => {}", name, run, Thread.currentThread().getName(), t, bucket, by, value);
            if (value < 0) {
                String msg = "bucket value gone below zero for [" + bucket.toString() + "], [" + t + "]";
                logger.error(msg);
                throw new IllegalStateException(msg);
            } else if (value == 1 && by == 1) {
                if (seen.contains(value)) {
                    String msg = "bucket restart detected for [" + bucket.toString() + "], [" + t + "]";
                    logger.error(msg);
                    throw new IllegalStateException(msg);
                }
                logger.info("{} starting bucket [{}] by [{}]", run, bucket, t);
                seen.add(bucket);
            }
            if (value == 0) {
                zeroBuckets.add(bucket);
                CompletableFuture<Void> launched = tryLaunch(bucket, t, false);
                if (launched!=null)
                    futures.add(launched);
                // a bucket with undefined values may release overlapping zero buckets that were deferred
                if (hasUndefined(bucket))
                    for (List<Object> zeroBucket : new ArrayList<>(zeroBuckets))
                        if (overlaps(bucket, zeroBucket)) {
                            // tryLaunch can remove zeroBucket from zeroBuckets through reduce,
                            // which is why the loop walks a copy of the set.
                            CompletableFuture<Void> launchedDeferred = tryLaunch(zeroBucket, t, true);
                            if (launchedDeferred!=null)
                                futures.add(launchedDeferred);
                        }
            } else {
                // A nonzero count means the bucket is busy again, so it no longer waits to be
                // released.
                zeroBuckets.remove(bucket);
            }
        }
        logger.info("{} unsynchronized", Thread.currentThread().getName());
        // With nothing launched, this future is already complete. Otherwise it completes when
        // every launched reducer does, and fails if any of them fails.
        return CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]));
    }

    /**
     * True when every position of bucket is UNDEFINED or equal to the value at that position of
     * o, as the buckets' map compares them. Assumes o is at least as long as bucket.
     */
    private boolean overlaps(List<Object> bucket, List<Object> o) {
        for (int i = 0; i < bucket.size(); i++)
            if (bucket.get(i) == Undefined.UNDEFINED || Objects.equals(bucket.get(i), o.get(i))) {

            } else
                return false;
        return true;
    }

    private boolean hasUndefined(List<Object> bucket) {
        for (Object o : bucket)
            if (o == Undefined.UNDEFINED)
                return true;

        return false;
    }

    /**
     * Returns the reducer's future, or null when the bucket must wait. undefinedMode only changes
     * the log text.
     */
    private CompletableFuture<Void> tryLaunch(List<Object> bucket, T t, boolean undefinedMode) {
        if (!hasLimitingUndefinedBuckets(bucket)) {
            logger.info("{} reducing [{}]: [{}] by [{}], {}", run, name, bucket, t, undefinedMode ? " triggered by undefined" : "triggered by normal");
            return reduce(bucket, t);
        } else {
            logger.info("{} deferring [{}], [{}] by [{}] because undefined overallapping buckets exist", run, name, bucket, t);
            return null;
        }
    }

    /**
     * Checks every non-empty subset of positions replaced by UNDEFINED, which is 2^n - 1 variants
     * for a bucket of n values. Example: for [a, b], masks 1, 2 and 3 give [U, b], [a, U] and [U,
     * U]. Any variant with a positive count blocks the launch; variants that are absent or at zero
     * do not.
     */
    private boolean hasLimitingUndefinedBuckets(List<Object> bucket) {
        int recombinations = 1 << bucket.size();
        for (int i = 1; i < recombinations; i++) {
            List<Object> undefined = undefineAccordingToMask(bucket, i);
            AtomicInteger b = buckets.get(undefined);
            if (b != null)
                if (b.get() > 0) {
                    return true;
                }
        }
        return false;
    }

    /**
     * Bit c of the mask turns position c into UNDEFINED. Example: mask 5 (binary 101) on [a, b, c]
     * gives [UNDEFINED, b, UNDEFINED]. The input list is left unchanged.
     */
    private List<Object> undefineAccordingToMask(List<Object> bucket, int i) {
        List<Object> orig = new ArrayList<>(bucket);
        int c = 0;
        while (i > 0) {
            if (i % 2 == 1)
                orig.set(c, Undefined.UNDEFINED);
            i >>= 1;
            c++;
        }
        return orig;
    }

    @SuppressWarnings("unchecked")
    private CompletableFuture<Void> reduce(List<Object> bucket, T t) {
        // The counter and the zero mark are removed before launching, so a later rescan or count
        // change cannot launch the same bucket again from this state.
        buckets.remove(bucket);
        zeroBuckets.remove(bucket);
        try {
            // The reducer runs through thenComposeAsync's default executor, outside the caller's
            // lock. A checked throwable is wrapped so that the returned future completes
            // exceptionally.
            return CompletableFuture.completedFuture(null).thenComposeAsync(v -> {
                try {
                    return reducer.apply(bucket, t);
                } catch (Throwable throwable) {
                    throw new IllegalStateException(throwable);
                }
            });
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
    }
}
