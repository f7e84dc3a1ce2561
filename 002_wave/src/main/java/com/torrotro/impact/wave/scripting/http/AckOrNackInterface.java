/*
 * Registers a script step that reduces over one or more source types and may emit
 * OverrideAckOrNackAction signals. via() wraps the caller's function in a ReducingHandler that
 * declares OverrideAckOrNackAction as its only output and has no group-by keys. The function
 * receives each bucket stream together with a new AckOrNackDecision bound to that same stream.
 */
package com.torrotro.impact.wave.scripting.http;

import com.torrotro.impact.wave.scripting.engine.ReduceBucketStream;
import com.torrotro.impact.wave.scripting.engine.ReduceGroupBy;
import com.torrotro.impact.wave.scripting.engine.ReducingHandler;
import com.torrotro.impact.wave.scripting.http.signals.OverrideAckOrNackAction;

import io.vavr.CheckedFunction2;

public class AckOrNackInterface<S> {
    private final Class<S> firstSource;
    private final Class<?>[] otherSources;
    private final RequestComputingGraph computingGraph;
    private final String name;

    public AckOrNackInterface(String name, Class<S> firstSource, Class<?>[] otherSources, RequestComputingGraph computingGraph) {
        this.name = name;
        this.firstSource = firstSource;
        this.otherSources = otherSources;
        this.computingGraph = computingGraph;
    }

    /**
     * The handler is named with a ".via()" suffix. Whatever fn returns is returned from the
     * handler's lambda as is. Because the decision emits onto the stream fn receives, its signals
     * go out through this handler's declared OverrideAckOrNackAction output.
     */
    public void via(CheckedFunction2<ReduceBucketStream<S, WaveContext>, AckOrNackDecision, Object> fn) {
        computingGraph.addHandler(new ReducingHandler<>(
                name + ".via()",
                firstSource, otherSources,
                new Class[]{OverrideAckOrNackAction.class},
                new ReduceGroupBy[0],
                (ReduceBucketStream<S, WaveContext> stream) ->
                        fn.apply(stream, new AckOrNackDecision<>(stream)),
                computingGraph));
    }
}
