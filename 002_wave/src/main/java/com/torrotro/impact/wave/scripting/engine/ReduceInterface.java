/*
 * Fluent reduce step: by adds a grouping criterion and returns a new step, and into sets the
 * output classes and returns the final step with all the criteria. Either call marks this step as
 * used, so only one of them can follow a given instance.
 */
package com.torrotro.impact.wave.scripting.engine;

import io.vavr.CheckedFunction1;

@SuppressWarnings("unchecked")
public class ReduceInterface<S, C extends ContextBase<C>> extends ReduceGroupingInterface {
    private final Class<S> firstSource;
    private final Class<?>[] sources;

    public ReduceInterface(ComputingGraphBase computingGraph, ReduceGroupingInterface parent, String method, ReduceGroupBy<?> nextGroupBy, Class<S> firstSource, Class<?>... sources) {
        super(computingGraph, parent, method, nextGroupBy, firstSource, sources);
        this.firstSource = firstSource;
        this.sources = sources;

    }

    public ReduceWithInterface<S, C> into(Class<?>... classes) {
        return new ReduceWithInterface<>(computingGraph, this, "into", firstSource, sources, classes, reduceGroupByCriteria, getName() + makeGenericName(".into", null, classes));
    }

    public <D> ReduceInterface<S, C> by(Class<D> c, CheckedFunction1<D, Object> f) {
        return new ReduceInterface<S, C>(computingGraph, this, "by", new ReduceGroupBy<>(c, f), firstSource, sources);
    }
}
