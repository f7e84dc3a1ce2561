/*
 * Step of a fluent builder: it captures the source class and graph, then into passes both with the
 * target classes on to MapToRequestInterface.
 */
package com.torrotro.impact.wave.scripting.http;

public class RequestInterface<S> {
    private final RequestComputingGraph computingGraph;
    private final Class<S> source;

    public RequestInterface(Class<S> source, RequestComputingGraph computingGraph) {
        this.source = source;
        this.computingGraph = computingGraph;
    }

    /**
     * The given classes are the targets of the mapping that MapToRequestInterface builds.
     */
    public MapToRequestInterface<S> into(Class<?>... classes) {
        return new MapToRequestInterface<>(source, computingGraph, classes);
    }
}
