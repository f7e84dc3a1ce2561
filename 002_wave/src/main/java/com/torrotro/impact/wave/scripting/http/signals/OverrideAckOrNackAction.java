/*
 * Signal carrying one AckOrNack value. It is null until setAction is called, and setAction returns
 * this for chaining.
 */
package com.torrotro.impact.wave.scripting.http.signals;

import com.torrotro.impact.wave.WaveActionResult;

public class OverrideAckOrNackAction {
    private WaveActionResult.AckOrNack action;

    public WaveActionResult.AckOrNack getAction() {
        return action;
    }

    public OverrideAckOrNackAction setAction(WaveActionResult.AckOrNack action) {
        this.action = action;
        return this;
    }
}
