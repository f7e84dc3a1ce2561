/*
 * Scopes one pass through the computing graph. It lazily keeps one ReducerState per reducing
 * handler, stamps itself on every object it wraps so later handlers reach the same state, and
 * collects the names passed to rememberProcessedClass.
 */
package com.torrotro.impact.wave.scripting.engine;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Run<C extends ContextBase<C>> {
    private static final Logger logger = LoggerFactory.getLogger(Run.class);
    private Map<ReducingHandler<?, C>, ReducerState> states = new ConcurrentHashMap<>();
    private final ComputingGraphBase computingGraph;

    private final Set<String> sourceClassesUsed = new HashSet<>();

    public Run(ComputingGraphBase computingGraph) {
        this.computingGraph = computingGraph;
    }

    public ReducerState<C> getReducerState(ReducingHandler<?, C> reducingHandler) {
        return states.computeIfAbsent(reducingHandler, r -> new ReducerState(computingGraph, reducingHandler, this));
    }

    public <D> ObjectWrapper<D, C> wrapObject(D t, ObjectWrapper<?, C> objectWrapper, String... annotations) {
        return computingGraph.wrapObject(t, objectWrapper, annotations).setRun(this);
    }

    public void rememberProcessedClass(String sn) {
        sourceClassesUsed.add(sn);
    }

    public Set<String> getSourceClassesUsed() {
        return sourceClassesUsed;
    }


    @Override
    public String toString() {
        // The greedy pattern drops everything up to the last '@' and keeps only the hex identity
        // hash, so text ending in Run@1b6d3586 becomes 1b6d3586.
        return super.toString().replaceAll("^.*\\@", "");
    }
}
