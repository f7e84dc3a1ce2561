package com.torrotro.impact.wave;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.torrotro.agatha.AgathaConfiguration;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import org.apache.commons.io.FileUtils;

import stubs.IngestionStub;
import stubs.JenkinsStub;

/**
 * The stand-ins the wave tests run against, and the test script in the configured scripts folder.
 */
public class WaveStubs {

    public static final int JENKINS_PORT = 18082;
    public static final String ENDPOINT = "http://localhost:" + JENKINS_PORT + "/";
    private static final ObjectMapper mapper = new ObjectMapper();
    public static IngestionStub ingestion;

    // Trusted before any TLS set-up in the test's JVM, so every SSL context made there trusts it.
    static {
        System.setProperty("javax.net.ssl.trustStore", IngestionStub.keystoreFile().getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", IngestionStub.KEYSTORE_PASSWORD);
    }

    public static void start() throws Exception {
        // It listens on the configured ingestion port, the one the crawler's client calls.
        ingestion = new IngestionStub().start(AgathaConfiguration.getIngestionRestPort());
        // Jenkins answers from the JSON resource, so the jobs the tests expect come from that
        // file.
        new JenkinsStub(JenkinsStub.class.getResourceAsStream("/jenkins-data.json"), ENDPOINT).start(JENKINS_PORT);
    }

    /**
     * A fresh scripts folder with the test script.
     */
    public static Path scriptsFolder(String path) throws Exception {
        Path folder = Path.of(path);
        // Wiping the folder also drops output from earlier runs, such as -logs folders.
        FileUtils.deleteDirectory(folder.toFile());
        Files.createDirectories(folder);
        // A missing resource gives a null stream, and Files.copy then throws a
        // NullPointerException.
        try (InputStream script = WaveStubs.class.getResourceAsStream("/wave-test.groovy")) {
            // Files.copy fails if the target exists, so the delete above must run first.
            Files.copy(script, folder.resolve("wave-test.groovy"));
        }
        return folder;
    }

    /**
     * Starts a main that blocks for good on a daemon thread.
     */
    public static void startMain(Callable<?> main) {
        Thread thread = new Thread(() -> {
            try {
                main.call();
            } catch (Exception e) {
                // This ends only the main's thread. Tests see the failure as an awaitState
                // timeout.
                throw new IllegalStateException(e);
            }
        });
        // As a daemon, the never-ending main does not keep the JVM alive after the tests.
        thread.setDaemon(true);
        thread.start();
    }

    public static void enqueue(String message) throws Exception {
        // The message is spliced in raw, so it must be a JSON object. Ingestion fills in its
        // tenant, plugin and data source.
        ingestion.enqueue(mapper.readTree("{\"pluginId\": \"WavePlugin\", \"dataSourceId\": \"dsw\", \"credentials\": "
                + "{\"endpoint\": \"" + ENDPOINT + "\", \"credentials\": []}, \"message\": " + message + "}"));
    }

    public static JsonNode awaitState(Predicate<JsonNode> condition) throws InterruptedException {
        // 300 polls of 100 ms give about 30 seconds before failing.
        for (int i = 0; i < 300; i++) {
            JsonNode state = ingestion.state();
            if (condition.test(state)) {
                return state;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("Timed out, ingestion holds " + ingestion.state());
    }

    /**
     * The entry of a list in the ingestion state whose field at the pointer has the value.
     */
    public static JsonNode find(JsonNode state, String list, String pointer, String value) {
        // An unknown list name gives null here and a NullPointerException.
        for (JsonNode entry : state.get(list)) {
            // A missing field reads as "", so the value "" also matches entries without the field.
            if (entry.at(pointer).asText().equals(value)) {
                return entry;
            }
        }
        return null;
    }
}
