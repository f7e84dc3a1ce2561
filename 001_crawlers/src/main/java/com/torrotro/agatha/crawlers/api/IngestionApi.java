package com.torrotro.agatha.crawlers.api;

import com.torrotro.impact.api.PullMessagesWithStreamingRequestVM;
import com.torrotro.impact.api.PullMessagesWithStreamingResponseVM;

import java.util.concurrent.CompletionStage;

/**
 * The ingestion service as the crawler framework uses it: it also pulls the messages to crawl.
 */
public interface IngestionApi extends IngestionApiAsync {
    /**
     * Asks for up to the request's N messages for one tenant and plugin.
     */
    CompletionStage<PullMessagesWithStreamingResponseVM> pullMessages(PullMessagesWithStreamingRequestVM request);
}
