/*
 * Starts the crawler's main once, on a daemon thread, against a fresh copy of the test script, and
 * then drives it only through IngestionStub. Each test enqueues a message with WaveStubs.enqueue
 * and polls the stub's state with awaitState until the expected acks, records, context keys or
 * probe statuses show up. All tests share the one main, its graph and the one stub, so each test
 * finds its own entries by value with find rather than by position.
 */
package com.torrotro.impact.wave;

import static com.torrotro.impact.wave.WaveStubs.awaitState;
import static com.torrotro.impact.wave.WaveStubs.enqueue;
import static com.torrotro.impact.wave.WaveStubs.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.torrotro.agatha.AgathaConfiguration;
import com.torrotro.impact.wave.scripting.PluginInterface;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The wave crawler as its main starts it, on the test script, polling the ingestion stand-in.
 */
class WaveCrawlerTest {

    /**
     * The scripts folder, which is emptied and refilled before main starts; the trace test reads
     * its -logs subfolder.
     */
    private static Path folder;

    @BeforeAll
    static void start() throws Exception {
        folder = WaveStubs.scriptsFolder(AgathaConfiguration.pluginScriptsFolder());
        WaveStubs.startMain(() -> {
            WaveCrawlerBase.main(new String[0]);
            return null;
        });
        // The first pulls fail: the ingestion service is not up yet.
        while (PluginInterface.getCurrentComputingGraph() == null) {
            // Polls every 100 ms until main has evaluated the scripts into a graph, and only
            // starts the stubs after that.
            Thread.sleep(100);
        }
        Thread.sleep(1500);
        WaveStubs.start();
    }

    @Test
    void launchRunsTheScriptAgainstJenkinsAndTheIngestionService() throws Exception {
        enqueue("{\"launch\": true}");
        // Waits for at least three acks and three context keys, one of those acks being the launch
        // itself; the stub numbers every ack and every stored body from one shared seq counter.
        JsonNode state = awaitState(s -> s.get("acked").size() >= 3 && s.get("contextKeys").size() >= 3
                && find(s, "acked", "/entry/message/launch", "true") != null);
        JsonNode record = find(state, "records", "/artefactId", "jobs");
        // In JSON Pointer, ~1 stands for a slash, so this reads the key WavePlugin/v1 and then
        // JOB/v1 under data.
        JsonNode models = record.at("/data/WavePlugin~1v1/JOB~1v1");
        assertEquals(WaveStubs.ENDPOINT + "job/team/", models.at("/0/urlParts/path").asText());
        assertEquals(WaveStubs.ENDPOINT + "api/json", models.at("/0/other/raw/0/url").asText());
        assertEquals("library", models.at("/0/other/raw/0/data/jobs/1/name").asText());
        assertTrue(models.at("/1/other/raw").isNull());
        JsonNode team = find(state, "acked", "/entry/message/name", "team");
        assertEquals("JobMessage", team.at("/entry/message/dataKey").asText());
        assertTrue(find(state, "contextKeys", "/key", "team").get("value").asText().contains("team:false"));
        int dataSent = record.get("seq").asInt();
        int keysSent = find(state, "contextKeys", "/key", "jobCount").get("seq").asInt();
        // Checks the push order through the shared seq: the jobs record, then the jobCount key,
        // then the launch's ack; for example, seqs 4 < 7 < 9 pass.
        assertTrue(dataSent < keysSent && keysSent < find(state, "acked", "/entry/message/launch", "true").get("seq").asInt());
        // A job message sent on its own, with no launch; its context key value is expected to
        // contain jobs:true.
        enqueue("{\"dataKey\": \"JobMessage\", \"name\": \"again\"}");
        state = awaitState(s -> find(s, "contextKeys", "/key", "again") != null);
        assertTrue(find(state, "contextKeys", "/key", "again").get("value").asText().contains("jobs:true"));
    }

    @Test
    void probeRunsWithTheDeliveryCredentials() throws Exception {
        enqueue("{\"probeId\": 5}");
        JsonNode status = awaitState(s -> find(s, "probeStatuses", "/probeId", "5") != null).get("probeStatuses").get(0);
        assertEquals(WaveStubs.ENDPOINT, status.at("/probeStatus/results/0/reason").asText());
        assertTrue(status.at("/probeStatus/results/0/isSuccess").asBoolean());
    }

    @Test
    void failedHandlerRequeuesTheMessageWithItsError() throws Exception {
        enqueue("{\"dataKey\": \"Flaky\"}");
        // The copy carrying failures 1 is the requeued one, and the original with failures 0 must
        // be acked as well.
        JsonNode state = awaitState(s -> find(s, "acked", "/entry/message/metadata/failures", "1") != null);
        JsonNode retried = find(state, "acked", "/entry/message/metadata/failures", "1").at("/entry/message");
        assertEquals("Flaky", retried.get("dataKey").asText());
        assertTrue(retried.at("/metadata/errorMessage").asText().contains("flaky"));
        assertNotNull(find(state, "acked", "/entry/message/metadata/failures", "0"));
    }

    @Test
    void traceWritesAFolderPerMessage() throws Exception {
        assertTrue(PluginInterface.isTrace());
        enqueue("{\"probeId\": 7}");
        awaitState(s -> find(s, "acked", "/entry/message/probeId", "7") != null);
        // Trace output goes into -logs inside the scripts folder, and only the first entry is
        // checked to be non-empty.
        File[] runs = folder.resolve("-logs").toFile().listFiles();
        assertTrue(runs.length > 0 && runs[0].list().length > 0);
    }
}
