/*
 * Handles a failure in processing a wave action. The stack trace is logged locally and then
 * reported to the ingestion API as an ERROR crawler log. Next the action is resent with a delay
 * and a higher failure count, and finally the original message is acknowledged. The remote steps
 * run in sequence through thenComposeAsync, so a failed log report skips both the resend and the
 * ack.
 */
package com.torrotro.impact.wave.ingestion_api.exceptions;

import akka.actor.ActorSystem;
import akka.stream.Materializer;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.torrotro.agatha.AgathaConfiguration;
import com.torrotro.agatha.crawlers.api.IngestionApiAsync;
import com.torrotro.impact.api.CrawlerConfig;
import com.torrotro.impact.api.CrawlerJobMetadata;
import com.torrotro.impact.api.ReportCrawlerLogMessageRequestVM;
import com.torrotro.impact.wave.ExceptionHandler;
import com.torrotro.impact.wave.WaveAction;
import com.torrotro.impact.wave.WaveActionResult;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collections;
import java.util.concurrent.CompletionStage;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataIngestionLoggingExceptionHandler implements ExceptionHandler {
    /**
     * Once an action's failure count exceeds this value, its resend is flagged for the dead-letter
     * queue; with 32, the 33rd failure is the first one sent there.
     */
    public final static int MAX_FAILURES = 32;
    private static Logger logger = LoggerFactory.getLogger(DataIngestionLoggingExceptionHandler.class);
    private final ObjectMapper objectMapper;
    private final String pluginId;
    private final IngestionApiAsync ingestionApiAsync;

    public DataIngestionLoggingExceptionHandler(
            ObjectMapper objectMapper,
            String pluginId,
            IngestionApiAsync ingestionApiAsync
    ) {
        this.objectMapper = objectMapper;
        this.pluginId = pluginId;
        this.ingestionApiAsync = ingestionApiAsync;
    }

    @Override
    public CompletionStage<Void> apply(ActorSystem actorSystem,
                                       Materializer materializer,
                                       WaveAction waveAction,
                                       Throwable throwable) {

        // The trace is rendered to a string so that the same text can go into the remote log and
        // into the action's error message.
        String stackTrace;
        try (StringWriter sw = new StringWriter();
             PrintWriter pw = new PrintWriter(sw)) {
            throwable.printStackTrace(pw);

            stackTrace = sw.toString(); // stack trace as a string
        } catch (IOException e) {
            // Closing the StringWriter declares IOException; if it is thrown, that exception's
            // text is used in place of the trace.
            stackTrace = e.toString();
        }

        logger.error("Exception: ", throwable);

        return ingestionApiAsync
                .reportCrawlerLog(
                        new ReportCrawlerLogMessageRequestVM()
                                .setPluginId(pluginId)
                                .setTenantId(AgathaConfiguration.getTenantId())
                                .setNetworkId(AgathaConfiguration.getNetworkId())
                                .setDataSourceId(waveAction
                                        .getDataSourceDetails()
                                        .getDataSourceId()
                                )
                                .setLogLevel(CrawlerConfig.LogReportLevel.ERROR)
                                .setLogContent(stackTrace)
                )
                .thenComposeAsync(
                        resendMessage(
                                waveAction,
                                stackTrace
                        )
                )
                .thenComposeAsync(
                        v -> waveAction.sendAckOrNack(
                                WaveActionResult.AckOrNack.ACK
                        )
                );
    }

    /**
     * Called while the chain is being built, so the metadata and delay updates below happen at
     * once, before the log report finishes; only the returned function is deferred.
     */
    private Function<Void, CompletionStage<Void>> resendMessage(
            WaveAction waveAction, String stackTrace
    ) {
        // just set last exception and resend the message after some delay
        CrawlerJobMetadata metadata = waveAction.getMetadata();

        // The count is incremented on the action's own metadata, and that same action is what gets
        // resent, so the resent action carries the new count.
        metadata.setFailures(metadata.getFailures() + 1);

        boolean dlq = metadata.getFailures() > MAX_FAILURES;

        metadata.setErrorMessage(stackTrace);

        // The delay grows linearly by 45 × 15 × 1000 = 675,000 ms (11.25 minutes) per failure; for
        // example, the third failure delays the action by 2,025,000 ms, or 33.75 minutes.
        waveAction.setDelayedUntil(System.currentTimeMillis() + metadata.getFailures() * 45 * 15 * 1000);

        // The returned function ignores its Void input and resends this same action with the dlq
        // flag decided above.
        return v -> waveAction.sendMessages(
                Collections.singletonList(
                        waveAction
                ),
                dlq
        );
    }
}
