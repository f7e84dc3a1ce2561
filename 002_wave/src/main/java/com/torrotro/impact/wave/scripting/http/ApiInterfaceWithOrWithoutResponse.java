/*
 * Builder step that offers both continuations. into() leads on to request mapping and response
 * handling. mapRequest() registers a handler that ignores the response body.
 */
package com.torrotro.impact.wave.scripting.http;

import io.vavr.CheckedFunction1;

public class ApiInterfaceWithOrWithoutResponse<S, T, T1, E> extends ApiInterfaceBase<S, T, T1, E> {
    public ApiInterfaceWithOrWithoutResponse(final String name,
                                             final Class<S> source,
                                             final RequestComputingGraph computingGraph,
                                             final ApiRouterFunction<T, T1, E> apiRouter,
                                             final Class<E> enableSignal,
                                             final Class<?> completedSignal) {
        super(name, source, computingGraph, apiRouter, enableSignal, completedSignal);
    }

    /**
     * The name gains ".into(SimpleName)", and d becomes the destination class that the eventual
     * ApiHandler adds to its outputs.
     */
    public MapToApiRequestInterface<S, T, T1, E> into(final Class<?> d) {
        return new MapToApiRequestInterface<S, T, T1, E>(
                name + ".into(" + d.getSimpleName() + ")",
                source, d, computingGraph, apiRouter, enableSignal, completedSignal);
    }

    /**
     * Registers an ApiHandler immediately, with a null destination and a null response function.
     * Its outputs are therefore only the completed signal, or Finish when that signal is
     * Void.class.
     */
    public void mapRequest(CheckedFunction1<S, T> fn) {
        computingGraph.addHandler(new ApiHandler<>(
                name,
                source,
                computingGraph,
                null,
                fn,
                null,
                apiRouter,
                enableSignal,
                completedSignal));
    }
}
