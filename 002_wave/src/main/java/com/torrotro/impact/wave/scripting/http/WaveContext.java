/*
 * Context for wave mapping handlers that reads and writes the crawler message with credentials on
 * the WaveRun of the wrapper that opened it, not on the context. Contexts whose opener shares a
 * run therefore see the same value.
 */
package com.torrotro.impact.wave.scripting.http;

import com.torrotro.impact.api.CrawlerMessageWithCredentials;
import com.torrotro.impact.wave.scripting.engine.ContextBase;
import com.torrotro.impact.wave.scripting.engine.ObjectWrapper;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

public class WaveContext extends ContextBase<WaveContext> {
    public WaveContext(ObjectWrapper<?, WaveContext> openedBy, String comment, Class<?>[] destinations, List<Object> bucket, AtomicInteger counter, Function<ObjectWrapper<?, WaveContext>, CompletableFuture<Void>> acceptor) {
        super(openedBy, comment, destinations, bucket, counter, acceptor);
    }

    /**
     * The cast requires the opener's run to be a WaveRun; any other Run type throws
     * ClassCastException here and in the getter.
     */
    public void setCrawlerMessageWithCredentials(CrawlerMessageWithCredentials m) {
        ((WaveRun) getOpenedBy().getRun()).setCrawlerMessageWithCredentials(m);
    }

    public CrawlerMessageWithCredentials getCrawlerMessageWithCredentials() {
        return ((WaveRun)getOpenedBy().getRun()).getCrawlerMessageWithCredentials();
    }
}
