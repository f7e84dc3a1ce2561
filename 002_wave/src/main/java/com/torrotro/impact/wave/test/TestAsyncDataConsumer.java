/*
 * Test artefact consumer that prints each received artefact through its toString and then returns
 * a completed stage, doing no other work.
 */
package com.torrotro.impact.wave.test;

import com.torrotro.impact.wave.Artefact;
import com.torrotro.impact.wave.AsyncDataConsumer;
import com.torrotro.impact.wave.WaveAction;
import com.torrotro.impact.wave.WaveSystem;

import java.util.Collection;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

public class TestAsyncDataConsumer implements AsyncDataConsumer {
    @Override
    public CompletionStage<Void> apply(WaveAction waveAction, Collection<Artefact> artefacts, WaveSystem waveSystem) {
        // One line per artefact in the collection's iteration order; an empty collection prints
        // nothing.
        artefacts.forEach(artefact -> System.out.println(String.format("Got artefact: %s", artefact.toString())));
        return CompletableFuture.completedFuture(null);
    }
}
