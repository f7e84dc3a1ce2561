/*
 * Test consumer for follow-up crawler actions: outside the dead-letter path it pushes them onto a
 * deque supplied by the caller, otherwise it only prints them, completing immediately either way.
 */
package com.torrotro.impact.wave.test;

import com.torrotro.impact.api.CrawlerMessageWithCredentials;
import com.torrotro.impact.wave.AsyncActionConsumer;
import com.torrotro.impact.wave.WaveSystem;

import java.util.Collection;
import java.util.Deque;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

public class TestAsyncActionConsumer implements AsyncActionConsumer {

    /**
     * Shared with whoever built this consumer, who drains the pushed actions.
     */
    Deque<CrawlerMessageWithCredentials> deque;

    public TestAsyncActionConsumer(Deque<CrawlerMessageWithCredentials> deque){
        this.deque = deque;
    }
    @Override
    public CompletionStage<Void> apply(CrawlerMessageWithCredentials waveAction, Collection<CrawlerMessageWithCredentials> nextActions, WaveSystem waveSystem, Boolean dlq) {
        // Unboxing dlq means a null flag throws NullPointerException here.
        if (!dlq){
                // push adds at the head, so for next actions A then B, B ends up first.
                nextActions.forEach(m -> deque.push(m));
        } else {
            nextActions.forEach(m -> System.out.println("Sending action to DLQ: " + m.toString()));
        }
        return CompletableFuture.completedFuture(null);
    }
}
