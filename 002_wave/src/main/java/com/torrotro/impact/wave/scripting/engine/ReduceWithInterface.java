/*
 * Last step of a reduce definition: via registers a ReducingHandler with the graph.
 */
package com.torrotro.impact.wave.scripting.engine;

import io.vavr.CheckedConsumer;

public class ReduceWithInterface<S, C extends ContextBase<C>> extends WithInterface<S, C> {
    private final String name;
    private final ReduceGroupBy[] reduceGroupByCriteria;

    public ReduceWithInterface(ComputingGraphBase computingGraph, Element parent, String method, Class<S> firstSource, Class<?>[] sources, Class<?>[] destinations, ReduceGroupBy[] reduceGroupByCriteria, String name) {
        super(computingGraph, parent, method, firstSource, sources, destinations, name);
        this.reduceGroupByCriteria = reduceGroupByCriteria;
        this.name = name;
    }

    public void via(CheckedConsumer<ReduceBucketStream<S, C>> f) {
        // Passes the output classes, the collected group-by criteria and the callback that works
        // on a ReduceBucketStream; the handler's name is this step's name plus ".via()".
        computingGraph.addHandler(new ReducingHandler<>(name + ".via()", src, otherSource, destinations, reduceGroupByCriteria, f, computingGraph));
    }
}
