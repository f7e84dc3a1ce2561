/*
 * Test probe-result consumer that prints every received probe-result metadata object and returns
 * an already-completed stage, leaving nothing pending.
 */
package com.torrotro.impact.wave.test;

import com.torrotro.impact.api.ProbeResultMetadataVM;
import com.torrotro.impact.wave.AsyncProbeResultConsumer;
import com.torrotro.impact.wave.WaveAction;
import com.torrotro.impact.wave.WaveSystem;

import java.util.Collection;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

public class TestAsyncProbeResultConsumer implements AsyncProbeResultConsumer {
    @Override
    public CompletionStage<Void> apply(WaveAction waveAction, Collection<ProbeResultMetadataVM> probeResults, WaveSystem waveSystem) {
        // Printing runs synchronously, so every line appears before the stage is returned; an
        // empty collection prints nothing.
        probeResults.forEach(probeResult -> System.out.println(String.format("Got probeResult: %s", probeResult.toString())));
        return CompletableFuture.completedFuture(null);
    }
}
