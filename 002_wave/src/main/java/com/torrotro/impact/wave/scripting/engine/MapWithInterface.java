/*
 * Last step of a map definition: via registers a MappingHandler with the graph.
 */
package com.torrotro.impact.wave.scripting.engine;

import io.vavr.CheckedFunction2;

public class MapWithInterface<S, C extends ContextBase<C>> extends WithInterface<S, C> {
    public MapWithInterface(ComputingGraphBase computingGraph, Element parent, String method, Class<S> firstSource, Class<?>[] sources, Class<?>[] destinations, String name) {
        super(computingGraph, parent, method, firstSource, sources, destinations, name);
    }

    /**
     * The user function sees the raw object, not its wrapper.
     */
    public void via(CheckedFunction2<S, C, Object> f) {
        // The adapter turns the handler's wrapper-based function into a call on getObject(),
        // passes the context unchanged and returns the user function's result.
        computingGraph.addHandler(new MappingHandler<>(makeName("into", src, otherSource),
                src, destinations, (CheckedFunction2<ObjectWrapper<S, C>, C, Object>) (objectWrapper, ctx) ->
                f.apply(objectWrapper.getObject(), ctx)));
    }
}
