/*
 * Builder step for APIs whose response is not processed. Its only step, mapRequest(), registers
 * the handler directly.
 */
package com.torrotro.impact.wave.scripting.http;

import io.vavr.CheckedFunction1;

public class ApiInterfaceWithoutResponse<S, T, T1, E> extends ApiInterfaceBase<S, T, T1, E> {
    /**
     * The raw Class parameters are passed unchecked to the typed superclass constructor.
     */
    public ApiInterfaceWithoutResponse(final String name,
                                       final Class source,
                                       final RequestComputingGraph computingGraph,
                                       final ApiRouterFunction<T, T1, E> apiRouter,
                                       final Class enableSignal,
                                       final Class completedSignal) {
        super(name, source, computingGraph, apiRouter, enableSignal, completedSignal);
    }

    /**
     * Same registration as ApiInterfaceWithOrWithoutResponse.mapRequest: there is no destination
     * and no response function.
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
