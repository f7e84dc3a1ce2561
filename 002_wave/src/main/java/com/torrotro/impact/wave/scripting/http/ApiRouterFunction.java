/*
 * Maps a request, the credentials message and the enable-signal value to an asynchronous response.
 */
package com.torrotro.impact.wave.scripting.http;

import com.torrotro.impact.api.CrawlerMessageWithCredentials;

import io.vavr.Function3;

import java.util.concurrent.CompletionStage;

public interface ApiRouterFunction<T, T1, S> extends Function3<T, CrawlerMessageWithCredentials, S, CompletionStage<T1>> {
}
