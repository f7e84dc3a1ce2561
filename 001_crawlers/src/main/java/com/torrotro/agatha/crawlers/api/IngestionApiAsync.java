/*
 * Declares the calls a crawler makes to the ingestion service. Each call returns a
 * CompletionStage, so the caller decides when to wait; the crawler code waits through
 * BaseJenkinsCrawler.await and its 60-second limit. The Void calls only signal completion, while
 * the last two carry decoded answers.
 */
package com.torrotro.agatha.crawlers.api;

import com.torrotro.impact.api.AckUmMessagesVM;
import com.torrotro.impact.api.CheckWhichUMArtefactsAreKnownRequestVM;
import com.torrotro.impact.api.CheckWhichUMArtefactsAreKnownResponseVM;
import com.torrotro.impact.api.PushCrawlerUMDataRequestVM;
import com.torrotro.impact.api.PushCrawlerUMDataResponseVM;
import com.torrotro.impact.api.PushCrawlerUMMessagesRequestVM;
import com.torrotro.impact.api.PushProbeUMStatusRequestVM;
import com.torrotro.impact.api.ReportCrawlerLogMessageRequestVM;
import com.torrotro.impact.api.SetContextKeyRequest;

import java.util.concurrent.CompletionStage;

/**
 * What crawlers send to the ingestion service; each stage fails when the call does.
 */
public interface IngestionApiAsync {
    CompletionStage<Void> pushUMMessage(PushCrawlerUMMessagesRequestVM request);

    /**
     * Acks pulled messages, or rejects them when the nack flag is set; CrawlerExecutor sends one
     * id per call.
     */
    CompletionStage<Void> ackUmMessages(AckUmMessagesVM request);

    CompletionStage<Void> pushProbeUmStatus(PushProbeUMStatusRequestVM request);

    CompletionStage<Void> sendContextKeyValues(SetContextKeyRequest request);

    CompletionStage<Void> reportCrawlerLog(ReportCrawlerLogMessageRequestVM request);

    CompletionStage<CheckWhichUMArtefactsAreKnownResponseVM> checkWhichUMArtefactsAreKnown(
            CheckWhichUMArtefactsAreKnownRequestVM request);

    CompletionStage<PushCrawlerUMDataResponseVM> pushUMData(PushCrawlerUMDataRequestVM request);
}
