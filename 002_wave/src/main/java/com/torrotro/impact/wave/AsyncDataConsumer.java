/*
 * An asynchronous handler for the artefacts that an action produces, given the wave system.
 */
package com.torrotro.impact.wave;

import io.vavr.Function3;

import java.util.Collection;
import java.util.concurrent.CompletionStage;

public interface AsyncDataConsumer extends Function3<WaveAction, Collection<Artefact>, WaveSystem, CompletionStage<Void>> {
}
