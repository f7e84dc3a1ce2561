/*
 * Test context-key consumer that ignores the action, the key-value pairs and the system, returning
 * an already-completed stage so processing goes on with no side effect.
 */
package com.torrotro.impact.wave.test;

import com.torrotro.impact.wave.AsyncContextKeysConsumer;
import com.torrotro.impact.wave.ContextKeyValue;
import com.torrotro.impact.wave.WaveAction;
import com.torrotro.impact.wave.WaveSystem;

import java.util.Collection;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

public class TestAsyncContextKeysConsumer implements AsyncContextKeysConsumer {
    @Override
    public CompletionStage<Void> apply(WaveAction waveAction, Collection<ContextKeyValue> contextKeyValues, WaveSystem waveSystem) {
        return CompletableFuture.completedFuture(null);
    }
}
