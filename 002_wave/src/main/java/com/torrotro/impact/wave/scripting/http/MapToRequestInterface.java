/*
 * Builder step that records the source type and destination types. Through mapToRequest(), it
 * pairs them with a function that builds an Akka HttpRequest from a source object and the context,
 * then passes all of it to ParserResponseInterface.
 */
package com.torrotro.impact.wave.scripting.http;

import akka.http.javadsl.model.HttpRequest;

import io.vavr.CheckedFunction2;

public class MapToRequestInterface<S> {
    private final Class<?>[] destinations;
    private final RequestComputingGraph computingGraph;
    private final Class<S> source;

    public MapToRequestInterface(
            Class<S> source,
            RequestComputingGraph computingGraph,
            Class<?>[] destinations) {
        this.source = source;
        this.computingGraph = computingGraph;
        this.destinations = destinations;
    }

    public ParserResponseInterface<S> mapToRequest(CheckedFunction2<S, WaveContext,
            HttpRequest> fn) {
        return new ParserResponseInterface<>(source, fn, computingGraph, destinations);
    }
}
