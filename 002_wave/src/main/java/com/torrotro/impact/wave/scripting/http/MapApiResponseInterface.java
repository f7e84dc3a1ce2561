/*
 * Last builder step of the with-response chain. It holds everything gathered so far, including the
 * request mapping function. then() registers an ApiHandler that also runs a given function on each
 * response. Nothing is added to the graph until then() is called.
 */
package com.torrotro.impact.wave.scripting.http;

import com.torrotro.impact.wave.scripting.engine.ContextBase;

import io.vavr.CheckedFunction1;
import io.vavr.CheckedFunction3;

public class MapApiResponseInterface<S, T, T1, E> {
    private final String name;
    private final Class<S> source;
    private final RequestComputingGraph computingGraph;
    private final Class<?> destination;
    private final CheckedFunction1<S, T> mapToRequestFn;
    private final ApiRouterFunction<T, T1, E> apiRouter;
    private final Class<?> completedSignal;
    private final Class<E> enableSignal;

    public MapApiResponseInterface(final String name,
                                   final Class<S> source,
                                   final RequestComputingGraph computingGraph,
                                   final Class<?> destination,
                                   final CheckedFunction1<S, T> mapToRequestFn,
                                   final ApiRouterFunction<T, T1, E> apiRouter,
                                   final Class<E> enableSignal,
                                   final Class<?> completedSignal) {
        this.name = name;
        this.source = source;
        this.computingGraph = computingGraph;
        this.destination = destination;
        this.mapToRequestFn = mapToRequestFn;
        this.apiRouter = apiRouter;
        this.enableSignal = enableSignal;
        this.completedSignal = completedSignal;
    }

    /**
     * fn receives the original source object, the response and the stream context. If fn returns a
     * CompletionStage, the handler waits on it. Any exception is logged and rethrown inside an
     * IllegalStateException. The name carries the earlier steps, for example
     * "X.into(Foo).mapRequest()".
     */
    public void then(CheckedFunction3<S, T1, ContextBase, Object> fn) {
        computingGraph.addHandler(
                new ApiHandler<>(
                        name,
                        source,
                        computingGraph,
                        destination, mapToRequestFn, fn,
                        apiRouter,
                        enableSignal,
                        completedSignal));
    }
}
