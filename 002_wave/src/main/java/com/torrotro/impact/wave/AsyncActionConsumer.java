/*
 * An asynchronous handler that takes one crawler message, a collection of further messages, the
 * wave system and a Boolean flag, and returns a stage that completes when it is done.
 */
package com.torrotro.impact.wave;

import com.torrotro.impact.api.CrawlerMessageWithCredentials;

import io.vavr.Function4;

import java.util.Collection;
import java.util.concurrent.CompletionStage;

@FunctionalInterface
public interface AsyncActionConsumer extends Function4<CrawlerMessageWithCredentials, Collection<CrawlerMessageWithCredentials>, WaveSystem, Boolean, CompletionStage<Void>> {

}
