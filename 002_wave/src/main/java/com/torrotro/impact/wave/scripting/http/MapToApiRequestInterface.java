/*
 * Middle builder step. It takes the request mapping function and hands all collected settings to
 * MapApiResponseInterface, registering nothing itself.
 */
package com.torrotro.impact.wave.scripting.http;

import io.vavr.CheckedFunction1;

public class MapToApiRequestInterface<S, T, T1, E> {
    private final String name;
    private final Class<S> source;
    private final RequestComputingGraph computingGraph;
    private final Class<?> destination;
    private final ApiRouterFunction<T, T1, E> apiRouter;
    private final Class<?> completedSignal;
    private final Class<E> enableSignal;

    /**
     * The destination comes before the graph here, unlike MapApiResponseInterface, which takes the
     * graph first.
     */
    public MapToApiRequestInterface(final String name,
                                    final Class<S> source,
                                    final Class<?> destination,
                                    final RequestComputingGraph computingGraph,
                                    final ApiRouterFunction<T, T1, E> apiRouter,
                                    final Class<E> enableSignal,
                                    final Class<?> completedSignal) {
        this.name = name;
        this.source = source;
        this.computingGraph = computingGraph;
        this.destination = destination;
        this.apiRouter = apiRouter;
        this.completedSignal = completedSignal;
        this.enableSignal = enableSignal;
    }

    /**
     * Appends ".mapRequest()" to the name. fn is only stored here; ApiHandler applies it to each
     * source object after then() registers the handler.
     */
    public MapApiResponseInterface<S, T, T1, E> mapRequest(CheckedFunction1<S, T> fn) {
        return new MapApiResponseInterface<>(
                name + ".mapRequest()",
                source,
                computingGraph,
                destination,
                fn,
                apiRouter,
                enableSignal,
                completedSignal);
    }
}
