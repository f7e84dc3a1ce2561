/*
 * Runs a WaveAction subclass on a WaveSystem wired with the ingestion consumers and checks what
 * reached the ingestion stub, and in what order. Each stub entry carries a seq number, and
 * comparing these shows that data comes before context keys and both come before the ack. A second
 * test drives DataIngestionLoggingExceptionHandler directly and checks the error log, the failure
 * metadata, the delay and the ack. Both tests share one system started once and find their own
 * entries by message id.
 */
package com.torrotro.impact.wave;

import static com.torrotro.impact.wave.WaveStubs.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.torrotro.agatha.crawlers.api.IngestionApiRestImpl;
import com.torrotro.impact.api.CrawlerDataSourceDetails;
import com.torrotro.impact.api.DataSourceTypeEnum;
import com.torrotro.impact.api.ProbeResultMetadataVM;
import com.torrotro.impact.wave.ingestion_api.DataIngestionAckConsumer;
import com.torrotro.impact.wave.ingestion_api.DataIngestionAsyncActionConsumer;
import com.torrotro.impact.wave.ingestion_api.DataIngestionAsyncContextKeysConsumer;
import com.torrotro.impact.wave.ingestion_api.DataIngestionAsyncDataConsumer;
import com.torrotro.impact.wave.ingestion_api.DataIngestionAsyncProbeResultConsumer;
import com.torrotro.impact.wave.ingestion_api.exceptions.DataIngestionLoggingExceptionHandler;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The WaveAction API on a WaveSystem built with the ingestion consumers.
 */
class WaveActionTest {

    private static final ObjectMapper mapper = new ObjectMapper();
    private static IngestionApiRestImpl api;
    private static WaveSystem system;

    /**
     * Sends one item of each kind, naming the artefact and the key after the message id, and
     * returns sendAckOrNack's stage as its result.
     */
    static class ReportingAction extends WaveAction {
        @Override
        public CompletionStage<Void> apply(WaveSystem waveSystem) {
            sendData(List.of(new Artefact().setArtefactId("a-" + getMessageId()).setType(DataSourceTypeEnum.BUILD)
                    .setVersion("0").setData(Map.of("name", "a"))));
            sendContextKey(List.of(new ContextKeyValue().setKey("k-" + getMessageId()).setValue("v")));
            sendProbeResult(List.of(new ProbeResultMetadataVM().setIsSuccess(true)));
            return sendAckOrNack(WaveActionResult.AckOrNack.ACK);
        }
    }

    @BeforeAll
    static void start() throws Exception {
        WaveStubs.start();
        api = new IngestionApiRestImpl(mapper);
        // All consumers and the exception handler share the same api and the plugin name
        // "WavePlugin".
        system = new WaveSystem(new DataIngestionAsyncActionConsumer(api, "WavePlugin"),
                new DataIngestionAsyncDataConsumer(api, "WavePlugin"), new DataIngestionAsyncContextKeysConsumer(api, "WavePlugin"),
                new DataIngestionAckConsumer(api, "WavePlugin"), new DataIngestionLoggingExceptionHandler(mapper, "WavePlugin", api),
                new DataIngestionAsyncProbeResultConsumer(api, "WavePlugin"), "target");
    }

    private static WaveAction action(String messageId) {
        // The probe id 9 and data source "dsa" set here are what the probe status is expected to
        // carry.
        WaveAction action = new ReportingAction().setWaveSystem(system).setMessageId(messageId);
        action.setProbeId(9L).setDataSourceDetails(new CrawlerDataSourceDetails().setDataSourceId("dsa"));
        return action;
    }

    @Test
    void actionSendsDataThenContextKeysThenTheAck() throws Exception {
        // The wait is bounded at 10 seconds, and the stub is read only after all pending sends are
        // done.
        action("w1").applyAndWaitForAllPendingRequestsToComplete(system).toCompletableFuture().get(10, TimeUnit.SECONDS);
        JsonNode state = WaveStubs.ingestion.state();
        int data = find(state, "records", "/artefactId", "a-w1").get("seq").asInt();
        int keys = find(state, "contextKeys", "/key", "k-w1").get("seq").asInt();
        // The seq values are compared, which orders data before context keys and context keys
        // before the ack.
        assertTrue(data < keys && keys < find(state, "acked", "/messageId", "w1").get("seq").asInt());
        // The probe status takes its probe id and data source from the action, since the
        // ProbeResultMetadataVM sent names neither.
        assertEquals("dsa", find(state, "probeStatuses", "/probeId", "9").get("dataSourceId").asText());
    }

    @Test
    void exceptionHandlerReportsTheFailureDelaysTheActionAndAcksIt() throws Exception {
        WaveAction failed = action("w2");
        long now = System.currentTimeMillis();
        // The handler is applied directly to a fresh action with an IllegalStateException, rather
        // than through a failing apply.
        new DataIngestionLoggingExceptionHandler(mapper, "WavePlugin", api)
                .apply(system.getSystem(), system.getMaterializer(), failed, new IllegalStateException("boom"))
                .toCompletableFuture().get(10, TimeUnit.SECONDS);
        JsonNode state = WaveStubs.ingestion.state();
        JsonNode log = find(state, "logs", "/dataSourceId", "dsa");
        assertEquals("ERROR", log.get("logLevel").asText());
        assertTrue(log.get("logContent").asText().contains("boom"));
        // The failure count rises from 0 to 1, and the error message keeps the exception text.
        assertEquals(1, failed.getMetadata().getFailures());
        assertTrue(failed.getMetadata().getErrorMessage().contains("boom"));
        // Only a lower bound is checked, because now is read before the handler runs.
        assertTrue(failed.getDelayedUntil() >= now + 675_000);
        // The error log reaches the stub before the ack.
        assertTrue(log.get("seq").asInt() < find(state, "acked", "/messageId", "w2").get("seq").asInt());
    }
}
