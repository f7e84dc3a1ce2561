/*
 * Reports changes in a folder tree to a callback. watch uses a commons-io monitor that checks
 * every 100 ms. Its observer sees only regular .json and .groovy files and descends only into
 * directories whose names do not start with a dash. The listener gathers the files created,
 * changed or deleted during one check and calls the callback once at the end of that check if any
 * were found. watch1 instead waits on a WatchService for the folder itself and, on a thread of its
 * own, calls a Runnable after each batch of events.
 */
package com.torrotro.impact.wave.scripting;

import java.io.File;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.monitor.FileAlterationListener;
import org.apache.commons.io.monitor.FileAlterationListenerAdaptor;
import org.apache.commons.io.monitor.FileAlterationMonitor;
import org.apache.commons.io.monitor.FileAlterationObserver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Watcher {


    private static final Logger logger = LoggerFactory.getLogger(Watcher.class);

    public static <T> void watch(final File folder, final UpdateCallback onUpdate) {
        // Without the directory clause no subfolder would be scanned, and the dash test keeps the
        // -out output folders out of the scan.
        FileAlterationObserver observer = new FileAlterationObserver(folder.getAbsolutePath(),
                FileFilterUtils.or(FileFilterUtils.and(
                        FileFilterUtils.fileFileFilter(),
                        FileFilterUtils.or(
                                FileFilterUtils.suffixFileFilter(".json"),
                                FileFilterUtils.suffixFileFilter(".groovy")
                        )
                ), FileFilterUtils.and(FileFilterUtils.directoryFileFilter(),
                        FileFilterUtils.notFileFilter(FileFilterUtils.prefixFileFilter("-")))
        ));
        // The monitor polls on its own thread every 100 ms, and all listener methods run there in
        // sequence.
        FileAlterationMonitor monitor = new FileAlterationMonitor(100);
        FileAlterationListener listener = new FileAlterationListenerAdaptor() {
            // Collects one check's changes; the callback receives this same list, which the next
            // onStart clears.
            private List<File> files = new CopyOnWriteArrayList<>();

            @Override
            public void onStart(final FileAlterationObserver observer) {
                files.clear();
                super.onStart(observer);
            }

            @Override
            public void onFileCreate(File file) {
                files.add(file);
            }

            @Override
            public void onFileDelete(File file) {
                files.add(file);
            }

            @Override
            public void onFileChange(File file) {
                files.add(file);
            }

            @Override
            public void onStop(FileAlterationObserver observer) {
                // Skipped when a check found no file change, so quiet polls cause no reload;
                // directory events are not collected and never trigger it.
                if (!files.isEmpty()) {
                    try {
                        onUpdate.update(files);
                    } catch (final Exception e) {
                        logger.error("Exception when handing change: ", e);
                    }
                }
                super.onStop(observer);
            }
        };
        observer.addListener(listener);
        monitor.addObserver(observer);
        try {
            // start launches the polling thread, and a checked failure from it is rethrown
            // unchecked.
            monitor.start();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Waits on an NIO WatchService registered for the folder itself, since registration does not
     * cover subfolders, and runs onUpdate after each wake.
     */
    public static <T> void watch1(final File folder, final Runnable onUpdate) {
        Callable<Object> objectCallable = () -> {
            try (final WatchService watcher = folder.getAbsoluteFile().toPath().getFileSystem().newWatchService()) {
                final WatchKey register = folder.toPath().register(
                        watcher,
                        StandardWatchEventKinds.ENTRY_CREATE,
                        StandardWatchEventKinds.ENTRY_DELETE,
                        StandardWatchEventKinds.ENTRY_MODIFY,
                        StandardWatchEventKinds.OVERFLOW);
                WatchKey watchKey;
                while (true) {
                    try {
                        watchKey = watcher.take();
                        // take blocks until a key is signalled; a null key ends the loop.
                        if (watchKey == null) {
                            logger.error("watcher.take returned null for [{}]", folder);
                            return null;
                        }
                        // Drained events are not reported again; without a reset the key stops reporting further events.
                        watchKey.pollEvents();
                        register.reset();
                    } catch (InterruptedException e) {
                        throw e;
                    } catch (Exception e) {
                        logger.error("Exception when watching: ", e);
                    }
                    // Runs after every wake, even when reading the events failed.
                    try {
                        onUpdate.run();
                    } catch (Exception e) {
                        logger.error("Exception when refreshing scripts: ", e);
                    }
                }
            }
        };
        // Runs the loop on a single-thread pool, so the caller returns at once.
        Executors.newFixedThreadPool(1).submit(objectCallable);
    }

    /**
     * Receives the files that a single check found changed; it may throw, and watch logs what it
     * throws.
     */
    @FunctionalInterface
    public interface UpdateCallback {
        void update(List<File> event) throws Exception;
    }
}
