/*
 * Watches a temporary folder with Watcher.watch1 and writes one file after a 300 ms head start. It
 * waits up to 5 s for the first callback and 0.5 s more, then expects between 1 and 9 callbacks
 * for that single write.
 */
package com.torrotro.impact.wave.scripting;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The WatchService variant of folder watching.
 */
class WatcherTest {

    @TempDir
    Path folder;

    @Test
    void oneChangeRunsTheCallbackOnlyForItsEvents() throws Exception {
        AtomicInteger updates = new AtomicInteger();
        Watcher.watch1(folder.toFile(), updates::incrementAndGet);
        Thread.sleep(300);
        Files.writeString(folder.resolve("a.groovy"), "class A {}\n");
        for (int i = 0; i < 50 && updates.get() == 0; i++) {
            Thread.sleep(100);
        }
        Thread.sleep(500);
        assertTrue(updates.get() > 0 && updates.get() < 10, "callback ran " + updates.get() + " times");
    }
}
