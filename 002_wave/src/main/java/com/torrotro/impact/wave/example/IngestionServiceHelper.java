/*
 * Builds a poller that asks the ingestion REST service for pending crawler messages and passes one
 * of them to the poller's callback. Each call serializes a pull request for the current plugin and
 * posts it over HTTPS with basic credentials. It then collects the whole response body and parses
 * it with the given object mapper. The callback gets the first returned message, or an EmptyAction
 * when none came back or when any step failed; on failure the exception handler runs first. The
 * WaveSystem supplies the actor system and materializer for the HTTP client and for collecting the
 * body.
 */
package com.torrotro.impact.wave.example;

import akka.http.javadsl.Http;
import akka.http.javadsl.model.ContentTypes;
import akka.http.javadsl.model.HttpRequest;
import akka.http.javadsl.model.headers.BasicHttpCredentials;
import akka.http.javadsl.model.headers.HttpCredentials;
import akka.util.ByteString;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.torrotro.agatha.AgathaConfiguration;
import com.torrotro.impact.api.PullMessagesWithStreamingRequestVM;
import com.torrotro.impact.api.PullMessagesWithStreamingResponseVM;
import com.torrotro.impact.wave.AsyncAction;
import com.torrotro.impact.wave.EmptyAction;
import com.torrotro.impact.wave.ExceptionHandler;
import com.torrotro.impact.wave.WaveAction;
import com.torrotro.impact.wave.WaveSystem;
import com.torrotro.impact.wave.scripting.PluginInterface;
import com.torrotro.impact.wave.ssl.HttpsConnectionContextProvider;

import io.vavr.control.Try;

import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IngestionServiceHelper {

    private static final Logger logger = LoggerFactory.getLogger(IngestionServiceHelper.class);

    public static AsyncAction getPoller(WaveSystem waveSystem, ObjectMapper objectMapper, ExceptionHandler exceptionHandler, Class<? extends WaveAction> probeAction, Class<? extends WaveAction> launchAction, String pluginId) {
        // The URL and credentials are read once, when the poller is built, and reused on every
        // poll.
        final String url = "https://" + AgathaConfiguration.getIngestionRestHost() + ":" + AgathaConfiguration.getIngestionRestPort() + "/api/crawler/pull-um-messages";
        final BasicHttpCredentials httpCredentials = HttpCredentials.createBasicHttpCredentials(AgathaConfiguration.getDefaultApiUsername(), AgathaConfiguration.getDefaultApiPassword());
        // The request chain is started but not returned, so a call comes back before the response
        // arrives and the callback is invoked later from within the chain.
        return asyncCb -> {
            // The plugin id for the body is read from the current computing graph on every poll.
            // If serialization fails, buildPullRequest has already reported it and the request
            // goes out with an empty JSON body.
            final HttpRequest request = HttpRequest.POST(url)
                    .addCredentials(httpCredentials)
                    .withEntity(
                            ContentTypes.APPLICATION_JSON,
                            buildPullRequest(
                                    objectMapper,
                                    exceptionHandler,
                                    waveSystem,
                                    PluginInterface.getCurrentComputingGraph().getPluginId()
                            )
                    );
            Http.get(waveSystem.getSystem())
                    .singleRequest(request, HttpsConnectionContextProvider.httpsConnectionContext(waveSystem.getSystem()))
                    .thenComposeAsync(r -> r.entity().getDataBytes().runFold(
                            ByteString.empty(),
                            ByteString::concat,
                            waveSystem.getMaterializer()))
                    .thenAccept(b -> {
                        // A parse failure is rethrown as IllegalStateException. This fails the
                        // stage and routes control to the error branch below instead of the
                        // callback.
                        final Try<PullMessagesWithStreamingResponseVM> maybeResponse = parseResponse(b, objectMapper);
                        maybeResponse
                                .onFailure(e -> {
                                    throw new IllegalStateException(e); //TODO unsupported situation!
                                })
                                .onSuccess(response -> asyncCb.invoke(
                                        response.getMessages().isEmpty() ?
                                                new EmptyAction() :
                                                response.getMessages().get(0)
                                ));
                    })
                    .handle((v, e) -> e)
                    .thenComposeAsync(e -> {
                        if (e != null) {
                            // The handler is called with no action. Calling it inside
                            // thenComposeAsync means that even a synchronous throw from it lands
                            // in the handle step below.
                            return CompletableFuture.completedFuture(null)
                                    .thenComposeAsync(v -> exceptionHandler.apply(waveSystem.getSystem(), waveSystem.getMaterializer(), null, e))
                                    .handle((v, handlerError) -> {
                                        // If the handler itself fails, the error is logged and the
                                        // thread sleeps for one second before the EmptyAction
                                        // callback. An interrupt during the sleep only restores
                                        // the interrupt flag.
                                        if (handlerError != null) {
                                            logger.error("Unhandled exception when handling exception [{}] :)", e, handlerError);
                                            try {
                                                Thread.sleep(1000);
                                            } catch (InterruptedException e1) {
                                                Thread.currentThread().interrupt();
                                            }
                                        }
                                        return null;
                                    })
                                    .thenRun(() -> asyncCb.invoke(new EmptyAction()));
                        }
                        else {
                            return CompletableFuture.completedFuture(null);
                        }
                    });
        };
    }

    /**
     * Serializes a request for the given plugin and the configured tenant. On a Jackson error it
     * reports the exception to the handler without waiting on the handler's stage, and returns an
     * empty byte array.
     */
    private static byte[] buildPullRequest(ObjectMapper objectMapper, ExceptionHandler exceptionHandler, WaveSystem system, String pluginId) {
        try {
            return objectMapper.writeValueAsBytes(
                    new PullMessagesWithStreamingRequestVM()
                            .setN(1)
                            .setTenantId(AgathaConfiguration.getTenantId())
                            .setPluginId(pluginId)
            );
        }
        catch (JsonProcessingException e) {
            exceptionHandler.apply(system.getSystem(), system.getMaterializer(), null, e);
            return new byte[0];
        }
    }

    private static Try<PullMessagesWithStreamingResponseVM> parseResponse(ByteString b, ObjectMapper objectMapper) {
        // Wraps Jackson's checked exceptions in a Vavr Try, so the caller can branch on success or
        // failure without a try block.
        return Try.of(() -> objectMapper.readValue(b.toArray(), PullMessagesWithStreamingResponseVM.class));
    }
}
