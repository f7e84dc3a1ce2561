/*
 * Turns each source object into an API request, sends it through the router function, and
 * optionally hands the response to a processing function. Buckets are grouped by
 * CrawlerMessageWithCredentials, and element 0 of the bucket is passed to the router as
 * credentials. When an enable signal type is given, requests that arrive before the signal are
 * held as pending futures. The signal's callback completes a shared future and returns a future
 * over that backlog. Requests arriving later return their action directly.
 */
package com.torrotro.impact.wave.scripting.http;

import com.torrotro.impact.api.CrawlerMessageWithCredentials;
import com.torrotro.impact.wave.scripting.engine.ContextBase;
import com.torrotro.impact.wave.scripting.engine.ObjectWrapper;
import com.torrotro.impact.wave.scripting.engine.ReduceBucketStream;
import com.torrotro.impact.wave.scripting.engine.ReduceGroupBy;
import com.torrotro.impact.wave.scripting.engine.ReducingHandler;
import com.torrotro.impact.wave.scripting.http.signals.Finish;

import io.vavr.CheckedFunction1;
import io.vavr.CheckedFunction3;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApiHandler<S, T, T1, E> extends ReducingHandler<S, WaveContext> {
    private static final Logger logger = LoggerFactory.getLogger(ApiHandler.class);

    public ApiHandler(String name,
                      Class<S> source,
                      RequestComputingGraph computingGraph,
                      Class<?> destination,
                      CheckedFunction1<S, T> mapToRequestFn,
                      CheckedFunction3<S, T1, ContextBase, Object> processResponseFn,
                      ApiRouterFunction<T, T1, E> apiRouter,
                      Class<E> enableSignal,
                      Class<?> completedSignal) {
        // The enable signal is an extra input only when it is not Void.class. Outputs come from
        // makeDestinations, and v -> v uses the CrawlerMessageWithCredentials object itself as the
        // grouping key.
        super(
                name,
                source,
        enableSignal == Void.class ? new Class[0] : new Class[]{enableSignal},
                makeDestinations(completedSignal, destination),
                new ReduceGroupBy[]{new ReduceGroupBy<>(
                        CrawlerMessageWithCredentials.class,
                        v -> v)},
                (ReduceBucketStream<S, WaveContext> stream) -> {
                    // Shared between the source callback, which adds to it, and the enable-signal
                    // callback, which waits on its contents.
                    List<CompletableFuture<Void>> awaitingEnableSignal = new ArrayList<>();

                    CompletableFuture<E> enableSignalCame;

                    // Void.class means no gating. A completed future lets every request's
                    // thenComposeAsync run without waiting.
                    if (enableSignal == Void.class) {
                        logger.info("No enable signal specified for [{}]", name);
                        enableSignalCame = CompletableFuture.completedFuture(null);
                    } else {
                        logger.info("Enable signal [{}] specified for [{}], waiting for enable signal", enableSignal.getSimpleName(), name);
                        enableSignalCame = new CompletableFuture<>();

                        stream.get(enableSignal, signal -> {
                            // The future can complete only once, so a second enable signal in the
                            // same bucket stream is rejected with IllegalStateException.
                            if (enableSignalCame.isDone()) {
                                throw new IllegalStateException("Enable signal [" + enableSignal.getSimpleName() + "] came twice");
                            }

                            enableSignalCame.complete(signal);

                            // allOf covers only the actions queued up to this moment. Any source
                            // processed afterwards sees enableSignalCame done and returns its own
                            // action.
                            return CompletableFuture.allOf(awaitingEnableSignal.toArray(new CompletableFuture[]{}));
                        });
                    }

                    stream.getWrapper(source, wrapper -> {
                        // The request is built right away, but it is not sent until the enable
                        // signal future completes.
                        T request = mapToRequestFn.apply(wrapper.getObject());
                        // The completed signal value, or null when ungated, is passed to the
                        // router as its third argument.
                        CompletionStage<Void> action = enableSignalCame.thenComposeAsync(signal -> {
                            CompletionStage<T1> responseStage = apiRouter.apply(
                                    request,
                                    (CrawlerMessageWithCredentials) stream.getBucket().get(0),
                                    signal);

                            // The request is handed to saveIfNecessary only after the router call
                            // has been started. The response is handed over once it arrives.
                            wrapper.saveIfNecessary(request, "request");

                            return responseStage.thenComposeAsync(response -> {
                                wrapper.saveIfNecessary(response, "response");

                                // Null when the handler was built through a mapRequest() step that
                                // has no then().
                                if (processResponseFn != null) {
                                    try {
                                        Object result = processResponseFn.apply(wrapper.getObject(), response, stream.ctx());

                                        // Only a CompletionStage result is waited on. Any other
                                        // return value is dropped, and the step completes with
                                        // null.
                                        if (result instanceof CompletionStage) {
                                            return ((CompletionStage<Void>) result).toCompletableFuture();
                                        }
                                    } catch (Throwable throwable) {
                                        // The error is logged with the response's class name and
                                        // rethrown wrapped, which fails the composed stage.
                                        logger.error("Exception when handing [" + response.getClass().getSimpleName() + "]", throwable);
                                        throw new IllegalStateException(throwable);
                                    }
                                }

                                return CompletableFuture.completedFuture(null);
                            });
                        });

                        // For example, if two sources arrive before the signal, both are queued
                        // and null is returned. When the signal comes, its callback returns allOf
                        // over those two actions.
                        if (enableSignalCame.isDone()) {
                            // we already received enable signal
                            return action;
                        } else {
                            // else we must wait

                            awaitingEnableSignal.add(action.toCompletableFuture());

                            return null;
                        }
                    });
                },
                computingGraph);
    }

    /**
     * Order matters: the completed signal, if it is not Void.class, comes first, then the
     * destination if it is not null. Finish.class is used only when both are absent. For example,
     * (Void.class, null) gives [Finish] and (Done, Foo) gives [Done, Foo].
     */
    private static Class<?>[] makeDestinations(Class<?> completedSignal, Class<?> destination) {
        List<Class<?>> destinations = new ArrayList<>();

        if (completedSignal != Void.class) {
            destinations.add(completedSignal);
        }

        if (destination != null) {
            destinations.add(destination);
        }

        if (destinations.isEmpty()) {
            destinations.add(Finish.class);
        }

        return destinations.toArray(new Class<?>[]{});
    }
}
