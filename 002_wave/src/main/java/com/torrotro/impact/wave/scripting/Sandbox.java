/*
 * Turns a folder into a live plugin. Every .groovy file under the folder is merged into one Groovy
 * script and evaluated in a fresh GroovyShell, so the scripts register handlers on
 * PluginInterface's staging graph; on success that graph becomes current. Then each folder holding
 * .json files outside dash-prefixed paths is processed: its JSON files are read into
 * ObjectWrappers with the current graph's classes and computed together in one WaveRun. start
 * performs the first pass and then hands update to Watcher, so both steps repeat on every change.
 * A map from merged-script lines back to file lines lets stack traces name the original script
 * files.
 */
package com.torrotro.impact.wave.scripting;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.torrotro.agatha.crawlers.api.IngestionApiAsync;
import com.torrotro.impact.wave.WaveSystem;
import com.torrotro.impact.wave.scripting.engine.Context;
import com.torrotro.impact.wave.scripting.engine.Handler;
import com.torrotro.impact.wave.scripting.engine.ObjectWrapper;
import com.torrotro.impact.wave.scripting.engine.Run;
import com.torrotro.impact.wave.scripting.engine.SerializedObjectWrapper;
import com.torrotro.impact.wave.scripting.http.WaveRun;
import com.torrotro.impact.wave.scripting.sandbox.Persistency;

import groovy.lang.GroovyShell;

import io.vavr.Tuple;
import io.vavr.Tuple2;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Sandbox {
    private static final Logger logger = LoggerFactory.getLogger(Sandbox.class);
    private final IngestionApiAsync ingestionApi;
    private GroovyShell groovyShell;
    private final File folder;
    private final ObjectMapper objectMapper;
    private final WaveSystem waveSystem;
    /**
     * Maps the absolute path of each script file to the handlers it registered; it is cleared and
     * rebuilt on every reload and filled through captureHandlers.
     */
    private final Map<String, Set<String>> handlersComingFromFile = new HashMap<>();
    private final Map<String, Set<File>> directoriesByMappedTypes = new HashMap<>();
    private final Map<File, Set<String>> typesByFolder = new HashMap<>();
    /**
     * Holds one lock object per folder path; the concurrent map makes computeIfAbsent atomic, so
     * every thread gets the same instance for the same path.
     */
    private final Map<String, String> folderLocks = new ConcurrentHashMap<>();
    /**
     * Maps each line of the merged script to a script file name and line; it is swapped in whole
     * only after a successful evaluation.
     */
    private Map<Integer, Tuple2<String, Integer>> fileLineMap = new HashMap<>();

    public Sandbox(final File folder, final ObjectMapper objectMapper, final WaveSystem waveSystem, final IngestionApiAsync ingestionApi) {
        this.waveSystem = waveSystem;
        this.folder = folder;
        this.objectMapper = objectMapper;
        this.ingestionApi = ingestionApi;
    }

    /**
     * Must run before any processing: it makes sure the folder exists, loads the scripts,
     * processes existing data once and then watches for changes.
     */
    public void start() {
        folder.mkdirs(); //TODO: make sure everything else works if dir doesn't exist
        // update ignores its argument, so even an empty list reloads every script and reprocesses
        // every data folder.
        update(Collections.emptyList());
        Watcher.watch(folder, this::update);
    }

    public void update(final Collection<File> files) {
        try {
            // Scripts are reloaded before data, so folders are computed with the newest handlers.
            updateScript();
            try {
                final Set<File> toUpdate = new HashSet<>();
                // A path containing "/-" lies under a dash-prefixed directory or is a
                // dash-prefixed file, such as the -out folders that processFolder gives to
                // Persistency, so output never counts as input; the set adds each parent folder
                // once, however many JSON files it holds.
                Files.walk(folder.toPath())
                        .filter(path -> path.getFileName().toString().endsWith(".json") && !path.toAbsolutePath().toString().contains("/-"))
                        .forEach(path -> toUpdate.add(path.getParent().toFile()));
                updateFolders(toUpdate);
            } catch (IOException e) {
                logger.error("IOException: {}", e);
            }
        } catch (Throwable e) {
            logger.error("", e);
        }
    }

    public void updateScript() {
        // The header import lets script code call PluginInterface members without the package
        // prefix; the header spans one line, so shift is 1.
        final StringBuilder allScripts = new StringBuilder("import com.torrotro.impact.wave.scripting.PluginInterface\n");
        final int shift = countLines(allScripts);

        // PluginInterface keeps its graphs in static fields, so reloads from any Sandbox are
        // serialized on its class and never interleave declarations on one staging graph.
        synchronized (PluginInterface.class) {
            Map<Integer, Tuple2<String, Integer>> newFileLineMap = new HashMap<>();
            try {
                // A fresh staging graph is created before any script runs, so handlers from the
                // previous reload do not carry over.
                PluginInterface.cleanStagingHandlers(waveSystem, ingestionApi, null, objectMapper);
                handlersComingFromFile.clear();
                try (Stream<Path> paths = Files.walk(folder.toPath())) {
                    paths.forEach(path -> {
                        // Only .groovy files are merged, in the order Files.walk yields them.
                        if (path.getFileName().toString().endsWith(".groovy")) {
                            try (final FileInputStream fileInputStream = new FileInputStream(path.toFile())) {
                                // startScript clears the registered-handler list, so
                                // captureHandlers after each file records only that file's
                                // handlers.
                                allScripts.append("sandbox.startScript()\n");
                                allScripts.append(new BufferedReader(new InputStreamReader(fileInputStream)).lines().collect(Collectors.joining("\n")));
                                // The absolute path is Base64-encoded so that quotes, backslashes
                                // or dollar signs in it cannot break or interpolate the
                                // double-quoted Groovy string literal; captureHandlers decodes it.
                                allScripts.append("\nsandbox.captureHandlers(\"").append(new String(Base64.getEncoder().encode(path.toFile().getAbsolutePath().getBytes()))).append("\")\n");
                                //TODO: this might result in badly wrong line numbers, probably remove the whole thing with line guessing
                                //TODO: but then affects logs
                                final long lineCount = countLines(allScripts);
                                // The header lines come before the first file only.
                                int line = newFileLineMap.isEmpty() ? -shift : 0;
                                // Fills map entries up to the current total line count. Example:
                                // with shift 1 and a first file ending at line 12, keys 0..11 map
                                // to lines -2..9 of that file.
                                while (newFileLineMap.size() < lineCount) {
                                    newFileLineMap.put(newFileLineMap.size(), Tuple.of(path.getFileName().toString(), line++ - shift));
                                }
                            } catch (IOException e) {
                                logger.error("Exception when parsing script [{}]", path, e);
                                // Any unreadable file aborts the whole reload; the outer catch
                                // logs it, and the previous current graph stays in use.
                                throw new IllegalStateException(e);
                            }
                        }
                    });
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }

                // Each reload gets a new shell, so the merged script's classes are defined anew by
                // that shell's class loader.
                groovyShell = new GroovyShell();
                // Binds this Sandbox as the script variable sandbox, which the generated
                // startScript and captureHandlers calls use.
                groovyShell.setVariable("sandbox", this);
                System.out.println(allScripts.toString());
                // Running the script executes each file's top-level code, and its PluginInterface
                // calls register handlers on the staging graph.
                groovyShell.evaluate(allScripts.toString());
                // Gives the staging graph the class loader that defined the scripts' classes.
                PluginInterface.getStagingComputingGraph().setClassLoader(groovyShell.getClassLoader());
                // Wrapping happens before the switch, so the graph is already wrapped when
                // processing first sees it as current.
                wrapHandlersWithException(newFileLineMap);

                PluginInterface.switchToStagingHandlers(waveSystem, ingestionApi, null, null);
                logger.info("scripts updated");
                // Replaced only here, so the logging in processFolder keeps a map that matches the
                // current graph.
                fileLineMap = newFileLineMap;
            } catch (Throwable e) {
                // On failure the previous current graph and line map stay in effect, and only the
                // error is logged, with its trace remapped.
                logger.info("Exception when evaluating scripts: ", replaceStackTrace(e, newFileLineMap));
            }
        }
    }

    /**
     * Wraps each staging handler so that failures come out as IllegalStateException with their
     * script frames rewritten to file and line. A synchronous throw from oldFn.get is caught
     * directly. For an exceptional stage, handle turns the outcome into its throwable and
     * thenApply rethrows it. A successful stage completes with null.
     */
    private void wrapHandlersWithException(final Map<Integer, Tuple2<String, Integer>> fileLineMap) {
        for (final Handler<?, Context> handler : PluginInterface.getStagingComputingGraph().getHandlers()) {
            handler.setWrapper(oldFn -> {
                try {
                    return oldFn.get()
                            .handle((unused, throwable) -> throwable)
                            .thenApply(throwable -> {
                            if (throwable != null) {
                                replaceStackTrace(throwable, fileLineMap);
                                throw new IllegalStateException(throwable);
                            }
                            return null;
                        });
                } catch (Throwable e) {
                    replaceStackTrace(e, fileLineMap);
                    throw new IllegalStateException(e);
                }
            });
        }
    }

    /**
     * Counts newline characters, so a final line without one is not counted; the header alone
     * gives 1.
     */
    private int countLines(final StringBuilder allScripts) {
        return (int) allScripts.toString().chars().filter(x -> x == '\n').count();
    }

    /**
     * Rewrites the trace in place: a frame whose file name ends with Script1.groovy and whose line
     * number is a key of the map gets the mapped file name and line, and other frames stay as they
     * are. Causes are handled recursively unless a throwable is its own cause, and the same
     * throwable is returned for direct use in logging.
     */
    private Throwable replaceStackTrace(final Throwable e, final Map<Integer, Tuple2<String, Integer>> fileLineMap) {
        final StackTraceElement[] stackTrace = e.getStackTrace();
        for (int i = 0; i < stackTrace.length; i++) {
            final StackTraceElement stackTraceElement = e.getStackTrace()[i];
            if (stackTraceElement != null){
                if (stackTraceElement.getFileName() != null && stackTraceElement.getFileName().endsWith("Script1.groovy")) {
                    Tuple2<String, Integer> replacement = fileLineMap.get(stackTraceElement.getLineNumber());
                    if (replacement != null)
                        stackTrace[i] = new StackTraceElement(stackTraceElement.getClassName(), stackTraceElement.getMethodName(), replacement._1, replacement._2);
                }
            }
            e.setStackTrace(stackTrace);
        }
        if (e.getCause() != null && e.getCause() != e)
            replaceStackTrace(e.getCause(), fileLineMap);
        return e;
    }

    /**
     * Returns the first String stored for the path, so all callers synchronize on one object per
     * folder even when they pass equal but distinct strings.
     */
    private String getFolderLock(final String folderAbsolutePath) {
        return folderLocks.computeIfAbsent(folderAbsolutePath, k -> k);
    }

    /**
     * Creates an empty set for a type name on its first lookup.
     */
    private Set<File> getDirectoryByType(final String aClass) {
        return directoriesByMappedTypes.computeIfAbsent(aClass, k -> new HashSet<>());
    }

    public void startScript() {
        PluginInterface.getStagingComputingGraph().clearRegisteredHandlers();
    }

    /**
     * Stores a copy of the handlers registered since the last startScript, so clearing the list
     * for the next file leaves this entry intact.
     */
    public void captureHandlers(final String base64Path) {
        handlersComingFromFile.put(new String(Base64.getDecoder().decode(base64Path)),
                new HashSet<>(PluginInterface.getStagingComputingGraph().getRegisteredHandlers()));
    }

    private void updateFolders(final Set<File> foldersToUpdate) {
        // No current graph exists until a script evaluation has succeeded; until then no folder is
        // processed.
        if (PluginInterface.getCurrentComputingGraph() == null) return;
        for (final File folder : foldersToUpdate) {
            processFolder(folder);
        }
    }

    public void processFolder(File folder) {
        try {
            // Processing of one folder is serialized across threads, while different folders may
            // run in parallel.
            synchronized (getFolderLock(folder.getAbsolutePath())) {
                logger.info("processing folder: [{}]", folder);
                try {
                    // Output goes to the folder's -out subfolder, which update and Watcher skip
                    // because of its leading dash.
                    Persistency persistency = new Persistency(new File(folder.getAbsolutePath() + "/-out"), false);
                    // listFiles is not recursive, so only JSON files directly in this folder are
                    // read; it returns null when the folder is gone, and the outer catch logs the
                    // exception that follows.
                    final ObjectWrapper[] objectWrappers = Arrays.stream(folder.listFiles())
                            .filter(file -> !file.isDirectory() && file.getName().endsWith(".json"))
                            .map(fileToProcess -> {
                                try {
                                    // Each file becomes an ObjectWrapper built with the classes
                                    // the current graph knows, with the file name minus its .json
                                    // suffix as the last argument; a read failure aborts the whole
                                    // folder.
                                    return objectMapper.readValue(fileToProcess, SerializedObjectWrapper.class).convert(objectMapper,
                                            PluginInterface.getCurrentComputingGraph().getAllRegisteredClasses(),
                                            persistency,
                                            fileToProcess.toPath().getFileName().toString().replaceAll("\\.json$", ""));
                                } catch (IOException e) {
                                    throw new IllegalStateException(e);
                                }
                            })
                            .map(objectWrapper -> objectWrapper.setDepthLimit(-1))
                            .toArray(ObjectWrapper[]::new);
                    // One WaveRun is shared by every wrapper of the folder, so they are computed
                    // as a single run.
                    Run run = new WaveRun(PluginInterface.getCurrentComputingGraph());
                    // Waits up to 10 seconds; a timeout, like any other failure, ends in the outer
                    // catch, which releases the folder lock and logs it.
                    PluginInterface.getCurrentComputingGraph().compute(Stream.of(objectWrappers).map(objectWrapper -> objectWrapper.setRun(run)).toArray(ObjectWrapper[]::new)).get(10, TimeUnit.SECONDS);
                } catch (InterruptedException | ExecutionException e) {
                    throw new IllegalStateException(e);
                }
            }
        } catch (Exception e) {
            logger.error("", replaceStackTrace(e, fileLineMap));
        }
        // Logged whether or not processing succeeded.
        logger.info("done processing folder: [{}]", folder);
    }

    private Set<String> getTypesForFolder(final File folder) {
        return typesByFolder.computeIfAbsent(folder, k -> new HashSet<>());
    }

    /**
     * Probe and Launch are mapped directly. Any other name is evaluated as Groovy in the current
     * shell, so updateScript must already have created that shell, and the name must resolve to a
     * class visible to it.
     */
    private Class<?> getClass(final String className) {
        if (className.equals("Probe"))
            return Probe.class;
        if (className.equals("Launch"))
            return Launch.class;
        return (Class<?>) groovyShell.evaluate(className);
    }

    /**
     * Drops everything from the first dot or dash onward: "Probe-1.json" gives "Probe", and
     * "Launch.json" gives "Launch".
     */
    public static String getClassName(final String fileName) {
        return fileName.replaceAll("[.-].*$", "");
    }

    public GroovyShell getGroovyShell() {
        return groovyShell;
    }

    public Sandbox setGroovyShell(GroovyShell groovyShell) {
        this.groovyShell = groovyShell;
        return this;
    }
}
