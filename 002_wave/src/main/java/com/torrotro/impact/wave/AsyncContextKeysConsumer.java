/*
 * An asynchronous handler for the context key-value pairs that an action produces, given the wave
 * system.
 */
package com.torrotro.impact.wave;

import io.vavr.Function3;

import java.util.Collection;
import java.util.concurrent.CompletionStage;

public interface AsyncContextKeysConsumer extends Function3<WaveAction, Collection<ContextKeyValue>, WaveSystem, CompletionStage<Void>> {
}
