/*
 * An asynchronous handler for the probe result metadata that an action produces, given the wave
 * system, completing once it has been handled.
 */
package com.torrotro.impact.wave;

import com.torrotro.impact.api.ProbeResultMetadataVM;

import io.vavr.Function3;

import java.util.Collection;
import java.util.concurrent.CompletionStage;

@FunctionalInterface
public interface AsyncProbeResultConsumer extends Function3<WaveAction, Collection<ProbeResultMetadataVM>, WaveSystem, CompletionStage<Void>> {

}
