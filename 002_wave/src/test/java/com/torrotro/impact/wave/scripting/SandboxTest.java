/*
 * Builds a temporary folder with one script and two input folders, and starts a Sandbox on it
 * once. It then checks, in @Order order, the outputs written per input folder, a rerun when an
 * input changes, a new graph when a script is added, and an unchanged graph when a script fails to
 * evaluate. Each test builds on the folder state left by the one before, and reads the global
 * graph through PluginInterface.
 */
package com.torrotro.impact.wave.scripting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.torrotro.impact.wave.WaveSystem;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * A scripts folder run as the sandbox runs it: every script evaluated into one graph, reloaded on
 * change, and each folder of inputs run through it into its -out folder.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SandboxTest {

    private static final ObjectMapper mapper = new ObjectMapper();
    /**
     * Each launch emits two Greetings, 'hi ' plus its who and 'bye', and throws when who is
     * nobody. The reducer sorts the texts into one Summary, which is why bye comes first.
     */
    private static final String SCRIPT = "class Greeting { String text }\n"
            + "class Summary { List texts }\n"
            + "PluginInterface.launch().into(Greeting).via { launch, ctx ->\n"
            + "    if (launch.otherProperties.who == 'nobody') throw new IllegalArgumentException('no one to greet')\n"
            + "    ctx.info('greeting {}', launch.otherProperties.who)\n"
            + "    ctx.emit(new Greeting(text: 'hi ' + launch.otherProperties.who), new Greeting(text: 'bye'))\n"
            + "}\n"
            + "PluginInterface.reduce(Greeting).into(Summary).via { stream ->\n"
            + "    def texts = []\n"
            + "    stream.get { greeting -> texts << greeting.text }\n"
            + "    stream.onFinish { stream.emit(new Summary(texts: texts.sort())) }\n"
            + "}\n"
            + "PluginInterface.capture(Summary) { summary -> null }\n";

    @TempDir
    static Path folder;

    @BeforeAll
    static void start() throws Exception {
        Files.writeString(folder.resolve("greetings.groovy"), SCRIPT);
        Files.createDirectories(folder.resolve("case"));
        Files.writeString(folder.resolve("case/ann.json"), "{\"Launch\": {\"launch\": true, \"who\": \"ann\"}}");
        Files.createDirectories(folder.resolve("failing"));
        Files.writeString(folder.resolve("failing/nobody.json"), "{\"Launch\": {\"launch\": true, \"who\": \"nobody\"}}");
        // Only the error handler, which completes at once with null, and the folder path are
        // given; every other argument is null.
        WaveSystem system = new WaveSystem(null, null, null, null,
                (as, mat, action, throwable) -> CompletableFuture.completedFuture(null), null, folder.toString());
        // The first test reads the graph without waiting, so start is expected to have built it
        // before it returns.
        new Sandbox(folder.toFile(), mapper, system, null).start();
    }

    private static File output(String name) {
        return output("case", name);
    }

    private static File output(String input, String name) {
        // Matches names such as 12-Summary-0.json in input/-out. It gives null when that folder
        // does not exist yet or holds no match, and await treats null as not ready.
        File[] files = folder.resolve(input + "/-out").toFile().listFiles((dir, file) -> file.matches("\\d+-" + name + "-\\d+\\.json"));
        return files == null || files.length == 0 ? null : files[0];
    }

    /**
     * Polls every 100 ms for up to 100 tries, about 10 s, until the supplier gives something other
     * than null.
     */
    private static <T> T await(Supplier<T> value) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            T result = value.get();
            if (result != null) {
                return result;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("Timed out");
    }

    @Test
    @Order(1)
    void startRunsEachSandboxFolderIntoItsOutFolder() throws Exception {
        assertNotNull(PluginInterface.getCurrentComputingGraph().getHandlerForClass(Launch.class));
        JsonNode summary = mapper.readTree(await(() -> output("Summary")));
        assertEquals("[\"bye\",\"hi ann\"]", summary.at("/Summary/texts").toString());
        // One launch emits two Greetings, so two Greeting files are expected.
        assertEquals(2, folder.resolve("case/-out").toFile().list((dir, file) -> file.matches("\\d+-Greeting-\\d+\\.json")).length);
        assertTrue(Files.readString(output("LogMessage").toPath()).contains("greeting {}"));
        // The folder whose handler throws gets an ErrorMessage file holding the thrown text.
        assertTrue(Files.readString(await(() -> output("failing", "ErrorMessage")).toPath()).contains("no one to greet"));
    }

    @Test
    @Order(2)
    void changingAnInputRunsItsFolderAgain() throws Exception {
        Files.writeString(folder.resolve("case/ann.json"), "{\"Launch\": {\"launch\": true, \"who\": \"bob\"}}");
        // Rereads the summary on each poll; any exception while reading counts as not ready yet.
        await(() -> {
            File summary = output("Summary");
            try {
                return summary != null && Files.readString(summary.toPath()).contains("hi bob") ? summary : null;
            } catch (Exception e) {
                return null;
            }
        });
    }

    @Test
    @Order(3)
    void addingAScriptRebuildsTheGraph() throws Exception {
        Object before = PluginInterface.getCurrentComputingGraph();
        Files.writeString(folder.resolve("farewell.groovy"), "class Farewell {}\nPluginInterface.capture(Farewell) { f -> null }\n");
        // Compares by reference, so only a newly built graph that also registers Farewell passes.
        await(() -> PluginInterface.getCurrentComputingGraph() != before
                && PluginInterface.getCurrentComputingGraph().getAllRegisteredClasses().containsKey("Farewell") ? true : null);
    }

    @Test
    @Order(4)
    void aScriptErrorKeepsThePreviousGraph() throws Exception {
        Object before = PluginInterface.getCurrentComputingGraph();
        Files.writeString(folder.resolve("broken.groovy"), "PluginInterface.capture(Missing) { m -> null }\n");
        // A second Sandbox, with no system and no api, used only to re-evaluate the scripts at
        // once. No script defines Missing, so the earlier graph is expected to stay current.
        new Sandbox(folder.toFile(), mapper, null, null).updateScript();
        assertSame(before, PluginInterface.getCurrentComputingGraph());
        assertTrue(Arrays.asList(folder.toFile().list()).contains("broken.groovy"));
    }
}
