/*
 * Signal carrying a list of collected RawData together with a flag recording whether that data has
 * been injected.
 */
package com.torrotro.impact.wave.scripting.http.signals;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class NoMoreMessages {
    List<RawData> rawData;
    /**
     * Starts false. Because it is an AtomicBoolean, holders of the getter can flip it atomically
     * across threads.
     */
    AtomicBoolean rawDataInjectedOnce = new AtomicBoolean(false);

    public List<RawData> getRawData() {
        return rawData;
    }

    public NoMoreMessages setRawData(List<RawData> rawData) {
        this.rawData = rawData;
        return this;
    }

    public AtomicBoolean getRawDataInjectedOnce() {
        return rawDataInjectedOnce;
    }
}
