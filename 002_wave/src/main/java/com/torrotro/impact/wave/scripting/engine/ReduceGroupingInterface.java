/*
 * Builder step that collects the group-by criteria of a reduce: each instance copies its parent's
 * criteria, appends one more and names itself from the classes of those criteria.
 */
package com.torrotro.impact.wave.scripting.engine;

import java.util.Arrays;
import java.util.stream.Stream;

public class ReduceGroupingInterface extends Element {
    protected final ReduceGroupBy[] reduceGroupByCriteria;

    @SuppressWarnings("unchecked")
    public ReduceGroupingInterface(ComputingGraphBase computingGraph, ReduceGroupingInterface parent, String method, ReduceGroupBy<?> nextGroupBy, Class<?> firstSource, Class<?>... sources) {
        super(
            computingGraph,
            parent,
            method,
            parent != null ? null : firstSource,
            parent != null ? Stream.concat(Arrays.stream(parent.reduceGroupByCriteria), Stream.of(nextGroupBy)).map(ReduceGroupBy::getClazz).toArray(Class[]::new) : sources
        );
        // The length is the parent's count plus one when nextGroupBy is given; the new criterion
        // goes last, so the order follows the by calls.
        reduceGroupByCriteria = new ReduceGroupBy[(parent == null ? 0 : parent.reduceGroupByCriteria.length) + (nextGroupBy == null ? 0 : 1)];
        if (parent != null) {
            System.arraycopy(parent.reduceGroupByCriteria, 0, reduceGroupByCriteria, 0, parent.reduceGroupByCriteria.length);
        }
        if (nextGroupBy != null) {
            reduceGroupByCriteria[reduceGroupByCriteria.length - 1] = nextGroupBy;
        }
    }
}
