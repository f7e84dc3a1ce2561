/*
 * Gives a script three calls. Each call emits one OverrideAckOrNackAction onto the stream this
 * object was built with, set to ACK, NACK or NONE.
 */
package com.torrotro.impact.wave.scripting.http;

import com.torrotro.impact.wave.WaveActionResult;
import com.torrotro.impact.wave.scripting.engine.ReduceBucketStream;
import com.torrotro.impact.wave.scripting.http.signals.OverrideAckOrNackAction;

public class AckOrNackDecision<S> {
    private final ReduceBucketStream<S, WaveContext> stream;

    public AckOrNackDecision(ReduceBucketStream<S, WaveContext> stream) {
        this.stream = stream;
    }

    public void ack() {
        stream.emit(new OverrideAckOrNackAction().setAction(WaveActionResult.AckOrNack.ACK));
    }

    public void nack() {
        stream.emit(new OverrideAckOrNackAction().setAction(WaveActionResult.AckOrNack.NACK));
    }

    /**
     * NONE is emitted as an explicit signal too, so calling none() still produces output.
     */
    public void none() {
        stream.emit(new OverrideAckOrNackAction().setAction(WaveActionResult.AckOrNack.NONE));
    }
}
