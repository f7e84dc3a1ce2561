/*
 * Type for an asynchronous callback that takes an action, its ack or nack outcome and the wave
 * system.
 */
package com.torrotro.impact.wave;

import io.vavr.Function3;

import java.util.concurrent.CompletionStage;

@FunctionalInterface
public interface AckConsumer extends Function3<WaveAction, WaveActionResult.AckOrNack, WaveSystem, CompletionStage<Void>> {
}
