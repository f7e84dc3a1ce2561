/*
 * Runs the Jenkins crawler through CrawlerExecutor on a background thread against an ingestion
 * stub and a Jenkins stub fed from jenkins-data.json, then asserts on the state the ingestion stub
 * recorded. A single launch is crawled in @BeforeAll, and every test reads the same shared state
 * afterwards. Tests that enqueue more messages count acks relative to what is already there,
 * because earlier tests keep adding to that state.
 */
package com.torrotro.agatha.crawlers.jenkins;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.torrotro.agatha.AgathaConfiguration;
import com.torrotro.agatha.crawlers.CrawlerExecutor;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.IngestionStub;
import stubs.JenkinsStub;

/**
 * The crawler as its main runs it, against the two stand-ins; Jenkins names its items under
 * localhost while the crawl starts from 127.0.0.1.
 */
class JenkinsCrawlerTest {

    private static final ObjectMapper mapper = new ObjectMapper();
    private static final int JENKINS_PORT = 18081;
    private static IngestionStub ingestion;
    private static JenkinsStub jenkins;
    private static Thread crawler;

    @BeforeAll
    static void crawlOnce() throws Exception {
        // Trusting the ingestion stub's own keystore lets the crawler's HTTPS calls to it succeed.
        // This must be set before the crawler thread starts.
        System.setProperty("javax.net.ssl.trustStore", IngestionStub.keystoreFile().getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", IngestionStub.KEYSTORE_PASSWORD);
        ingestion = new IngestionStub().start(AgathaConfiguration.getIngestionRestPort());
        jenkins = new JenkinsStub(JenkinsStub.class.getResourceAsStream("/jenkins-data.json"),
                "http://localhost:" + JENKINS_PORT + "/").start(JENKINS_PORT);
        // stop() interrupts this thread and then joins it, so it waits for execute to return.
        crawler = new Thread(() -> new CrawlerExecutor(JenkinsCrawler::new).execute());
        crawler.start();
        launch("{}");
        // Nine acks is what one full crawl of the fixture produces. Also requiring an empty
        // inFlight list means no pulled message is still being handled when the tests start
        // reading.
        awaitState(s -> s.get("acked").size() == 9);
    }

    @AfterAll
    static void stop() throws InterruptedException {
        crawler.interrupt();
        crawler.join();
        ingestion.stop();
        jenkins.stop();
    }

    private static void launch(String metadata) throws Exception {
        // A launch message has no dataKey, which is why ackedDataKeys reports it as "launch".
        enqueue("{\"launch\": true, \"metadata\": " + metadata + "}");
    }

    private static void enqueue(String message) throws Exception {
        ingestion.enqueue(mapper.readTree("{\"pluginId\": \"JenkinsPlugin\", \"dataSourceId\": \"ds1\", \"credentials\": "
                + "{\"endpoint\": \"http://127.0.0.1:" + JENKINS_PORT + "/\", \"credentials\": []}, \"message\": " + message + "}"));
    }

    private static JsonNode awaitState(Predicate<JsonNode> condition) throws InterruptedException {
        // Polls every 100 ms for at most 300 tries, about 30 seconds, then fails with the stub's
        // current state in the message.
        for (int i = 0; i < 300; i++) {
            JsonNode state = ingestion.state();
            if (condition.test(state) && state.get("inFlight").isEmpty()) {
                return state;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("Timed out, ingestion holds " + ingestion.state());
    }

    private static JsonNode record(String artefactId) {
        for (JsonNode record : ingestion.state().get("records")) {
            if (record.get("artefactId").asText().equals(artefactId)) {
                // at() takes a JSON Pointer, in which ~1 stands for "/". This path therefore reads
                // element 0 under the keys "JenkinsPlugin/v1" and then "BUILD/v1".
                return record.at("/data/JenkinsPlugin~1v1/BUILD~1v1/0");
            }
        }
        // Returns null when no record has that artefact id, which buildStillBuildingIsSkipped
        // relies on.
        return null;
    }

    private static List<String> ackedDataKeys(JsonNode state) {
        List<String> keys = new ArrayList<>();
        // at() yields a missing node when there is no dataKey, and asText then returns the default
        // "launch".
        state.get("acked").forEach(a -> keys.add(a.at("/entry/message/dataKey").asText("launch")));
        return keys;
    }

    @Test
    void launchCrawlsFoldersJobsAndBuildsIntoBuildRecords() {
        // Only the first five acks are compared: the launch, then the two folders, then the two
        // flow jobs.
        assertEquals(List.of("launch", "JenkinsFolderJobMessage", "JenkinsFolderJobMessage", "JenkinsBuildFlowJobMessage",
                "JenkinsBuildFlowJobMessage"), ackedDataKeys(ingestion.state()).subList(0, 5));
        // The artefact id is the job path and build number, "team/app/2", joined by "-" to the
        // build's start timestamp 1700000100000.
        JsonNode build = record("team/app/2-1700000100000");
        assertEquals("team/app/2-1700000100000", build.get("id").asText());
        assertEquals("app #2", build.get("title").asText());
        assertEquals("hudson.model.FreeStyleBuild", build.get("buildType").asText());
        assertEquals(1700000100000L, build.get("startMs").asLong());
        // 1700000100000 start + 30000 ms duration = 1700000130000.
        assertEquals(1700000130000L, build.get("finishMs").asLong());
        assertEquals("FAILED", build.get("status").asText());
        assertEquals("job/team/job/app/2/", build.at("/urlParts/path").asText());
        assertEquals(30000, build.at("/other/raw/buildData/duration").asInt());
        assertEquals("Started by upstream project\nBuild step failed\nFinished: FAILURE\n",
                build.at("/other/raw/consoleOutput").asText());
        // Relations name builds as path/number, here "library/7", without the timestamp suffix the
        // record ids carry.
        assertEquals("library/7", build.at("/other/relations/upstreamBuild").asText());
        assertEquals("team/app", build.at("/other/relations/jobId").asText());
        assertEquals("SUCCEEDED", record("library/7-1700000050000").get("status").asText());
    }

    @Test
    void buildStillBuildingIsSkipped() {
        // Three records remain after the crawl, because the build that is still building adds
        // none.
        assertEquals(3, ingestion.state().get("records").size());
        assertEquals(null, record("team/app/3-1700000200000"));
    }

    @Test
    void incrementalLaunchFetchesOnlyUnknownBuilds() throws Exception {
        // Reads the ack count before launching, because the shared state already holds acks from
        // the first crawl and possibly from other tests.
        int acked = ingestion.state().get("acked").size();
        launch("{\"incremental\": true}");
        // An incremental launch gives six more acks, and only one of them is a
        // JenkinsBuildJobMessage. The record count staying at 3 shows that no new record appeared.
        JsonNode state = awaitState(s -> s.get("acked").size() == acked + 6);
        List<String> keys = ackedDataKeys(state).subList(acked, acked + 6);
        assertEquals(1, keys.stream().filter("JenkinsBuildJobMessage"::equals).count());
        assertEquals(3, state.get("records").size());
    }

    @Test
    void messageNoCrawlerHandlesIsNackedAndCrawlingGoesOn() throws Exception {
        int acked = ingestion.state().get("acked").size();
        // The unhandled message is enqueued ahead of the launch. The test expects it nacked, and
        // the launch still acked as the next ack.
        enqueue("{\"dataKey\": \"JenkinsViewMessage\"}");
        launch("{\"incremental\": true}");
        JsonNode state = awaitState(s -> s.get("nacked").size() == 1 && s.get("acked").size() == acked + 6);
        assertEquals("JenkinsViewMessage", state.at("/nacked/0/entry/message/dataKey").asText());
        assertEquals("launch", ackedDataKeys(state).get(acked));
    }
}
