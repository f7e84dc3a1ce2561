/*
 * Final step of the raw HTTP chain. parseResponse() registers a RequestMappingHandler that
 * combines the stored request-building function with the given parse function.
 */
package com.torrotro.impact.wave.scripting.http;

import akka.http.javadsl.model.HttpRequest;
import akka.http.javadsl.model.HttpResponse;

import com.torrotro.agatha.jsonstreaming.Parser;
import com.torrotro.impact.wave.scripting.engine.Element;
import com.torrotro.impact.wave.scripting.http.signals.RawData;

import io.vavr.CheckedFunction2;
import io.vavr.CheckedFunction4;

public class ParserResponseInterface<S> {
    private final Class<S> source;
    private final CheckedFunction2<S, WaveContext, HttpRequest> fn;
    private final RequestComputingGraph computingGraph;
    private final Class<?>[] destinations;

    public ParserResponseInterface(Class<S> source, CheckedFunction2<S, WaveContext, HttpRequest> fn, RequestComputingGraph computingGraph, Class<?>[] destinations) {
        this.source = source;
        this.fn = fn;
        this.computingGraph = computingGraph;
        this.destinations = destinations;
    }

    public void parseResponse(CheckedFunction4<S, HttpResponse, Parser, WaveContext, Object> parseFn) {
        // The destinations are copied into an array one slot longer, with RawData.class appended
        // last. The handler therefore also declares RawData as an output, and the caller's array
        // is left unchanged. For example, [A, B] becomes [A, B, RawData].
        Class<?>[] destinationsWithRawData = new Class<?>[this.destinations.length + 1];
        System.arraycopy(this.destinations, 0, destinationsWithRawData, 0, this.destinations.length);
        destinationsWithRawData[this.destinations.length] = RawData.class;

        // The name is built from the source under "request" and the original destinations, without
        // RawData, under "into".
        computingGraph.addHandler(
                new RequestMappingHandler<>(
                        Element.makeGenericName("request", source) + Element.makeGenericName("into", null, destinations),
                        source,
                        this.fn,
                        computingGraph,
                        destinationsWithRawData,
                        parseFn));
    }
}
