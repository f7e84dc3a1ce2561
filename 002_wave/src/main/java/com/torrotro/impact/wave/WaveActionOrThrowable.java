/*
 * Holds the outcome of processing an action: either its result or the throwable it failed with.
 * The constructor checks neither value, so both may be set or both may be null.
 */
package com.torrotro.impact.wave;

public class WaveActionOrThrowable {

    private final WaveActionResult<? extends WaveAction> waveActionResult;

    private final Throwable throwable;

    public WaveActionOrThrowable(WaveActionResult<? extends WaveAction> waveActionResult, Throwable throwable) {
        this.waveActionResult = waveActionResult;
        this.throwable = throwable;
    }

    public WaveActionResult<? extends WaveAction> getWaveActionResult() {
        return waveActionResult;
    }

    public Throwable getThrowable() {
        return throwable;
    }
}
