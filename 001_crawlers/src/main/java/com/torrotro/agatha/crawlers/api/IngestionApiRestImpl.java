/*
 * Implements every ingestion call as a JSON POST. post() serialises the request with the given
 * mapper and sends it to the ingestion URL for the verb through
 * HttpClientUtils.requestExpectingSuccess, which yields the reply body. Calls that return an
 * answer decode that body with read(); the others discard it. Serialisation and decoding errors
 * come back as failed stages, not as thrown exceptions.
 */
package com.torrotro.agatha.crawlers.api;

import akka.http.javadsl.model.ContentTypes;
import akka.http.javadsl.model.HttpRequest;
import akka.util.ByteString;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.torrotro.impact.api.AckUmMessagesVM;
import com.torrotro.impact.api.CheckWhichUMArtefactsAreKnownRequestVM;
import com.torrotro.impact.api.CheckWhichUMArtefactsAreKnownResponseVM;
import com.torrotro.impact.api.PullMessagesWithStreamingRequestVM;
import com.torrotro.impact.api.PullMessagesWithStreamingResponseVM;
import com.torrotro.impact.api.PushCrawlerUMDataRequestVM;
import com.torrotro.impact.api.PushCrawlerUMDataResponseVM;
import com.torrotro.impact.api.PushCrawlerUMMessagesRequestVM;
import com.torrotro.impact.api.PushProbeUMStatusRequestVM;
import com.torrotro.impact.api.ReportCrawlerLogMessageRequestVM;
import com.torrotro.impact.api.SetContextKeyRequest;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

/**
 * The ingestion REST service: a JSON POST to /api/crawler/&lt;verb&gt; per call.
 */
public class IngestionApiRestImpl implements IngestionApi {

    /**
     * When BaseJenkinsCrawler builds this client it passes its own mapper. Requests then use its
     * Reader-as-text module, and decoded answers ignore unknown properties.
     */
    private final ObjectMapper mapper;

    public IngestionApiRestImpl(ObjectMapper mapper) {
        this.mapper = mapper;
    }

    @Override
    public CompletionStage<Void> pushUMMessage(PushCrawlerUMMessagesRequestVM request) {
        // The reply body is dropped; the stage only tells the caller that the POST finished.
        return post("push-um-messages", request).thenApply(b -> null);
    }

    @Override
    public CompletionStage<Void> ackUmMessages(AckUmMessagesVM request) {
        return post("ack-um-messages", request).thenApply(b -> null);
    }

    @Override
    public CompletionStage<Void> pushProbeUmStatus(PushProbeUMStatusRequestVM request) {
        return post("push-probe-um-status", request).thenApply(b -> null);
    }

    @Override
    public CompletionStage<Void> sendContextKeyValues(SetContextKeyRequest request) {
        return post("set-context-key", request).thenApply(b -> null);
    }

    @Override
    public CompletionStage<Void> reportCrawlerLog(ReportCrawlerLogMessageRequestVM request) {
        return post("report-crawler-log", request).thenApply(b -> null);
    }

    @Override
    public CompletionStage<CheckWhichUMArtefactsAreKnownResponseVM> checkWhichUMArtefactsAreKnown(
            CheckWhichUMArtefactsAreKnownRequestVM request) {
        return post("check-which-um-artefacts-are-known", request)
                .thenApply(b -> read(b, CheckWhichUMArtefactsAreKnownResponseVM.class));
    }

    @Override
    public CompletionStage<PushCrawlerUMDataResponseVM> pushUMData(PushCrawlerUMDataRequestVM request) {
        return post("push-um-data", request).thenApply(b -> read(b, PushCrawlerUMDataResponseVM.class));
    }

    @Override
    public CompletionStage<PullMessagesWithStreamingResponseVM> pullMessages(PullMessagesWithStreamingRequestVM request) {
        return post("pull-um-messages", request).thenApply(b -> read(b, PullMessagesWithStreamingResponseVM.class));
    }

    /**
     * Example: verb "ack-um-messages" goes to ingestionUrl("/api/crawler/ack-um-messages"). The
     * body is serialised before any request is built, so a body Jackson cannot write gives an
     * already failed stage and no HTTP call.
     */
    private CompletionStage<ByteString> post(String verb, Object body) {
        try {
            return HttpClientUtils.requestExpectingSuccess(HttpRequest.POST(HttpClientUtils.ingestionUrl("/api/crawler/" + verb))
                    .withEntity(ContentTypes.APPLICATION_JSON, mapper.writeValueAsBytes(body)));
        } catch (JsonProcessingException e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    /**
     * Runs inside thenApply, where a checked exception cannot be thrown. The UncheckedIOException
     * makes the returned stage complete exceptionally, and await then reports that as a
     * CrawlerWorkException.
     */
    private <T> T read(ByteString body, Class<T> klass) {
        try {
            return mapper.readValue(body.toArray(), klass);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
