package com.torrotro.impact.wave.scripting.engine;

/**
 * Wildcard group-by value used by ReducingBuckets.
 */
public enum Undefined {
    /**
     * Special group-by value that acts as a juncture of events to be consumed, creating an aggregation point for a bunch of group by buckets.
     */
    UNDEFINED
}
