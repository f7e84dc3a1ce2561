/*
 * Test acknowledgement consumer that prints the ack or nack outcome with the message id and
 * finishes at once.
 */
package com.torrotro.impact.wave.test;

import com.torrotro.impact.wave.AckConsumer;
import com.torrotro.impact.wave.WaveAction;
import com.torrotro.impact.wave.WaveActionResult;
import com.torrotro.impact.wave.WaveSystem;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

public class TestAckConsumer implements AckConsumer {

    @Override
    public CompletionStage<Void> apply(WaveAction waveAction, WaveActionResult.AckOrNack ackOrNack, WaveSystem waveSystem) {
        // Appends ed to the value's text, so a text of Ack prints Acked before the id.
        System.out.println(ackOrNack.toString() + "ed " + waveAction.getMessageId());
        // Already completed, so callers never wait on this consumer.
        return CompletableFuture.completedFuture(null);
    }
}
