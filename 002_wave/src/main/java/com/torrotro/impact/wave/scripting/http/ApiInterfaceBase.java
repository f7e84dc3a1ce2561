/*
 * Holds the settings shared by the API builder steps: the handler name, source type, graph,
 * router, and the enable and completed signal types. Subclasses pass these on unchanged.
 */
package com.torrotro.impact.wave.scripting.http;

public class ApiInterfaceBase<S, T, T1, E> {
    protected final String name;
    protected final Class<S> source;
    protected final RequestComputingGraph computingGraph;
    protected final ApiRouterFunction<T, T1, E> apiRouter;
    protected final Class<?> completedSignal;
    /**
     * Void.class here makes ApiHandler run requests without waiting for any signal.
     */
    protected final Class<E> enableSignal;

    public ApiInterfaceBase(final String name,
                            final Class<S> source,
                            final RequestComputingGraph computingGraph,
                            final ApiRouterFunction<T, T1, E> apiRouter,
                            final Class<E> enableSignal,
                            final Class<?> completedSignal) {
        this.name = name;
        this.source = source;
        this.computingGraph = computingGraph;
        this.apiRouter = apiRouter;
        this.completedSignal = completedSignal;
        this.enableSignal = enableSignal;
    }
}
