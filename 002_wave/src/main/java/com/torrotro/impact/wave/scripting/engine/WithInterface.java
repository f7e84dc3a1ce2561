/*
 * An element that passes the graph, parent, method and sources on to Element, and also keeps its
 * source class, other sources, destinations and name in protected fields for subclasses.
 */
package com.torrotro.impact.wave.scripting.engine;

public class WithInterface<S, C extends ContextBase<C>> extends Element {

    protected final Class<S> src;

    protected final Class<?>[] otherSource;

    protected final Class<?>[] destinations;

    protected final String name;

    public WithInterface(ComputingGraphBase computingGraph, Element parent, String method, Class<S> src, Class<?>[] otherSource, Class<?>[] destinations, String name) {
        super(computingGraph, parent, method, src, otherSource);
        this.src = src;
        this.otherSource = otherSource;
        this.destinations = destinations;
        this.name = name;

    }
}
