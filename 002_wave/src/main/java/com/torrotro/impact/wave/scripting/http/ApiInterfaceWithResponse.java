/*
 * Builder step for APIs whose response must be handled. It offers only into(), which leads through
 * mapRequest() to then().
 */
package com.torrotro.impact.wave.scripting.http;

public class ApiInterfaceWithResponse<S, T, T1, E> extends ApiInterfaceBase<S, T, T1, E> {
    public ApiInterfaceWithResponse(final String name,
                                    final Class<S> source,
                                    final RequestComputingGraph computingGraph,
                                    final ApiRouterFunction<T, T1, E> apiRouter,
                                    final Class<E> enableSignal,
                                    final Class<?> completedSignal) {
        super(name, source, computingGraph, apiRouter, enableSignal, completedSignal);
    }

    /**
     * MapToApiRequestInterface takes the destination before the graph, so the argument order
     * differs from this class's own constructor.
     */
    public MapToApiRequestInterface<S, T, T1, E> into(final Class<?> d) {
        return new MapToApiRequestInterface<S, T, T1, E>(
                name + ".into(" + d.getSimpleName() + ")",
                source, d, computingGraph, apiRouter, enableSignal, completedSignal);
    }
}
