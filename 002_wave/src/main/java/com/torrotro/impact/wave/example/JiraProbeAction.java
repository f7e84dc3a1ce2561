/*
 * Declares a probe action, marked as such by the Action annotation, whose apply does nothing and
 * returns an already completed stage.
 */
package com.torrotro.impact.wave.example;

import com.torrotro.impact.wave.WaveAction;
import com.torrotro.impact.wave.WaveSystem;
import com.torrotro.impact.wave.annotations.Action;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

@Action(probe = true)
public class JiraProbeAction extends WaveAction {

    @Override
    public CompletionStage<Void> apply(WaveSystem waveSystem) {
        return CompletableFuture.completedFuture(null);
    }
}
