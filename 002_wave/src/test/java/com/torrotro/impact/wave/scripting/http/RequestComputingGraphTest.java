/*
 * Writes nine input folders, each holding one wrapped message, into a fresh scripts folder. It
 * runs them once through a Sandbox that uses IngestionApiRestImpl and a logging error handler,
 * then takes one snapshot of IngestionStub's state. Every test reads only that snapshot, checking
 * an outcome per message: requeue, dead letter, ack, nack, no answer, or probe status.
 */
package com.torrotro.impact.wave.scripting.http;

import static com.torrotro.impact.wave.WaveStubs.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.torrotro.agatha.crawlers.api.IngestionApiRestImpl;
import com.torrotro.impact.wave.WaveStubs;
import com.torrotro.impact.wave.WaveSystem;
import com.torrotro.impact.wave.ingestion_api.exceptions.DataIngestionLoggingExceptionHandler;
import com.torrotro.impact.wave.scripting.Sandbox;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The branches of message handling: each message is a sandbox folder of its own, run once through
 * the test script's graph against the ingestion stand-in.
 */
class RequestComputingGraphTest {

    private static JsonNode state;

    private static void input(Path folder, String messageId, String message) throws Exception {
        Files.createDirectories(folder.resolve(messageId));
        // Uses the folder name as the message id and puts dataSourceDetails first in the message
        // by replacing its first brace, so {"probeId": 6, ...} becomes {"dataSourceDetails":
        // {...}, "probeId": 6, ...}.
        Files.writeString(folder.resolve(messageId + "/in.json"), "{\"CrawlerMessageWithCredentials\": {\"messageId\": \""
                + messageId + "\", \"dataSourceId\": \"dsw\", \"credentials\": {\"endpoint\": \"" + WaveStubs.ENDPOINT
                + "\"}, \"message\": " + message.replaceFirst("\\{", "{\"dataSourceDetails\": {\"dataSourceId\": \"dsw\"}, ") + "}}");
    }

    @BeforeAll
    static void runInputs() throws Exception {
        WaveStubs.start();
        Path folder = WaveStubs.scriptsFolder("target/graph-branches");
        input(folder, "unknown", "{\"dataKey\": \"NoSuchMessage\"}");
        input(folder, "not-a-message", "{\"dataKey\": \"java.lang.String\"}");
        input(folder, "no-handler", "{\"dataKey\": \"com.torrotro.agatha.crawlers.jenkinscommons.messages.JenkinsJobMessage\"}");
        input(folder, "no-key", "{\"tenantId\": \"tenant1\"}");
        // Already at 32 failures, so one more failure makes 33, and that copy is expected among
        // the dead letters.
        input(folder, "dead", "{\"dataKey\": \"NoSuchMessage\", \"metadata\": {\"failures\": 32}}");
        input(folder, "nack", "{\"dataKey\": \"JobMessage\", \"name\": \"a\", \"verdict\": \"nack\"}");
        input(folder, "none", "{\"dataKey\": \"JobMessage\", \"name\": \"b\", \"verdict\": \"none\"}");
        input(folder, "ack", "{\"dataKey\": \"JobMessage\", \"name\": \"c\"}");
        input(folder, "probe", "{\"probeId\": 6, \"fail\": true}");
        ObjectMapper mapper = new ObjectMapper();
        IngestionApiRestImpl api = new IngestionApiRestImpl(mapper);
        WaveSystem system = new WaveSystem(null, null, null, null,
                new DataIngestionLoggingExceptionHandler(mapper, "", api), null, folder.toString());
        new Sandbox(folder.toFile(), mapper, system, api).update(List.of());
        // Read as soon as update returns, so the runs of all inputs must be finished by then.
        state = WaveStubs.ingestion.state();
    }

    private static String requeuedError(String dataKey) {
        // ~1 is an escaped slash, so this walks the stub's queue keyed tenant1/WavePlugin.
        for (JsonNode entry : state.at("/queued/tenant1~1WavePlugin")) {
            // The == branch covers the message with no dataKey: asText(null) on a missing node
            // gives null, and null == null holds.
            if (entry.at("/message/dataKey").asText(null) == dataKey || entry.at("/message/dataKey").asText().equals(dataKey)) {
                return entry.at("/message/metadata/errorMessage").asText();
            }
        }
        throw new AssertionError("Not requeued: " + dataKey);
    }

    @Test
    void dispatchRefusesDataKeysWithoutAMessageHandler() {
        assertTrue(requeuedError("NoSuchMessage").contains("ClassNotFoundException"));
        assertTrue(requeuedError("java.lang.String").contains("Unsupported dataKey"));
        assertTrue(requeuedError("com.torrotro.agatha.crawlers.jenkinscommons.messages.JenkinsJobMessage").contains("No handler"));
        assertTrue(requeuedError(null).contains("without dataKey"));
        for (String messageId : List.of("unknown", "not-a-message", "no-handler", "no-key")) {
            // Each refused message is still acked under its own id.
            assertEquals(messageId, find(state, "acked", "/messageId", messageId).get("messageId").asText());
        }
    }

    @Test
    void failedMessageIsRequeuedUntilItsThirtyThirdFailureGoesToDeadLetters() {
        // A message failing for the first time is requeued with failures 1, while the one already
        // at 32 is pushed as a dead letter with 33 and is acked.
        assertEquals(1, state.at("/queued/tenant1~1WavePlugin/0/message/metadata/failures").asInt());
        assertEquals(33, state.at("/deadLetters/0/messages/0/metadata/failures").asInt());
        assertEquals(1, state.get("deadLetters").size());
        assertEquals("dead", find(state, "acked", "/messageId", "dead").get("messageId").asText());
    }

    @Test
    void scriptTurnsTheAckIntoANackOrNone() {
        // The script's verdict field decides the answer: nack lands only in nacked, none lands in
        // neither list, and no verdict acks.
        assertEquals("nack", find(state, "nacked", "/messageId", "nack").get("messageId").asText());
        assertNull(find(state, "acked", "/messageId", "nack"));
        assertNull(find(state, "acked", "/messageId", "none"));
        assertNull(find(state, "nacked", "/messageId", "none"));
        assertEquals("ack", find(state, "acked", "/messageId", "ack").get("messageId").asText());
    }

    @Test
    void failedProbeStoresAFailedProbeStatusThenAcks() {
        JsonNode status = find(state, "probeStatuses", "/probeId", "6");
        assertFalse(status.at("/probeStatus/results/0/isSuccess").asBoolean());
        assertTrue(status.at("/probeStatus/results/0/reason").asText().contains("probe failed"));
        int lastProbeAck = 0;
        // The stub appends acks with a rising seq, so this ends with the seq of the probe's last
        // ack, which must come after the stored status.
        for (JsonNode ack : state.get("acked")) {
            lastProbeAck = ack.get("messageId").asText().equals("probe") ? ack.get("seq").asInt() : lastProbeAck;
        }
        assertTrue(status.get("seq").asInt() < lastProbeAck);
    }
}
