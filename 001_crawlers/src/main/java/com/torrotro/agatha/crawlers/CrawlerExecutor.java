/*
 * Runs the pull, crawl and acknowledge cycle for one plugin. execute() asks the ingestion service
 * for one message at a time and hands each one to process(). process() builds a new crawler from
 * the supplier, runs the job and acks or nacks the message by the job's result. A failed pull or
 * ack is caught in the loop, logged and followed by a one-second pause before the next pull.
 */
package com.torrotro.agatha.crawlers;

import com.torrotro.agatha.AgathaConfiguration;
import com.torrotro.agatha.crawlers.jenkinscommons.BaseJenkinsCrawler;
import com.torrotro.agatha.crawlers.messages.CrawlerJobResult;
import com.torrotro.agatha.crawlers.messages.CrawlerJobWrapper;
import com.torrotro.impact.api.AckUmMessagesVM;
import com.torrotro.impact.api.CrawlerMessageWithCredentials;
import com.torrotro.impact.api.PullMessagesWithStreamingRequestVM;

import java.util.List;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The crawler service loop: pulls messages for the crawler's plugin, runs each through a fresh
 * crawler, then acks it when the job succeeded and nacks it when it failed. A failure never stops
 * the loop.
 */
public class CrawlerExecutor {

    private static final Logger logger = LoggerFactory.getLogger(CrawlerExecutor.class);
    /**
     * Wait after a failed pull or ack, so a service that keeps failing is retried about once a
     * second instead of in a tight loop.
     */
    private static final long PAUSE_AFTER_ERROR_MS = 1000;

    /**
     * Called once for the puller and once per message, so each job gets its own crawler and its
     * own current-job state.
     */
    private final Supplier<? extends BaseJenkinsCrawler> crawlerSupplier;

    public CrawlerExecutor(Supplier<? extends BaseJenkinsCrawler> crawlerSupplier) {
        this.crawlerSupplier = crawlerSupplier;
    }

    /**
     * Runs until the thread is interrupted.
     */
    public void execute() {
        // This crawler only supplies the plugin id and the ingestion client for pulling; it never
        // runs a job.
        BaseJenkinsCrawler puller = crawlerSupplier.get();
        logger.info("Crawling messages of plugin [{}]", puller.getPluginId());
        while (!Thread.currentThread().isInterrupted()) {
            try {
                // Asks for at most one message. await fails after 60 seconds, which lands in the
                // catch below. An empty list starts the next pull at once, with no pause.
                List<CrawlerMessageWithCredentials> messages = BaseJenkinsCrawler.await(puller.getIngestionApi().pullMessages(
                        new PullMessagesWithStreamingRequestVM()
                                .setN(1)
                                .setTenantId(AgathaConfiguration.getTenantId())
                                .setPluginId(puller.getPluginId()))).getMessages();
                for (CrawlerMessageWithCredentials message : messages) {
                    process(message);
                }
            } catch (Exception e) {
                logger.error("Crawler loop failed, going on", e);
                pause();
            }
        }
    }

    /**
     * A failing job comes back in the result, not as an exception, so its message is still
     * answered. Only a failing ack throws, and that reaches the loop's catch.
     */
    private void process(CrawlerMessageWithCredentials message) throws Exception {
        BaseJenkinsCrawler crawler = crawlerSupplier.get();
        CrawlerJobResult result = crawler.crawl(new CrawlerJobWrapper(message));
        if (!result.isSuccess()) {
            logger.error("Job [{}] ({}) failed", message.getMessageId(), message.getMessage().getDataKey(), result.getError());
        }
        // The ack carries only this message's id and the data source id from its delivery.
        BaseJenkinsCrawler.await(crawler.getIngestionApi().ackUmMessages(new AckUmMessagesVM()
                .setTenantId(AgathaConfiguration.getTenantId())
                .setPluginId(crawler.getPluginId())
                .setNetworkId(AgathaConfiguration.getNetworkId())
                .setDataSourceId(message.getDataSourceId())
                .setMessageIds(List.of(message.getMessageId()))
                .setNack(!result.isSuccess())));
    }

    private void pause() {
        try {
            Thread.sleep(PAUSE_AFTER_ERROR_MS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the loop condition in execute() sees it and the loop
            // ends.
            Thread.currentThread().interrupt();
        }
    }
}
