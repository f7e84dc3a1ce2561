/*
 * Writes debugging snapshots of wrapped objects as JSON files into one folder, which the
 * constructor creates and empties. Each file name combines a per-class index assigned in
 * first-seen order, the object's simple class name, a per-class running counter, and the given
 * modifiers. Error wrappers are written as plain stack traces, and other wrappers become
 * SerializedObjectWrapper. ByteString bodies are parsed back into JSON before writing.
 * getKnownOutputs lists the stored names that end with a parent's path.
 */
package com.torrotro.impact.wave.scripting.sandbox;

import akka.util.ByteString;

import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.torrotro.impact.wave.scripting.engine.DebuggingPersistencyInterface;
import com.torrotro.impact.wave.scripting.engine.ErrorMessage;
import com.torrotro.impact.wave.scripting.engine.ObjectWrapper;
import com.torrotro.impact.wave.scripting.engine.SerializedObjectWrapper;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class Persistency implements DebuggingPersistencyInterface {
    private final File folder;
    private final ObjectMapper objectMapper = new ObjectMapper();
    private final boolean saveSources;

    /**
     * Running number per class across all saves, so the second Foo saved gets 002.
     */
    private final Map<Class<?>, AtomicInteger> counters = new ConcurrentHashMap<>();

    /**
     * classCounter hands out 1, 2, 3 to classes in the order they are first saved, and
     * classIndexes keeps each class's number fixed.
     */
    private final AtomicInteger classCounter = new AtomicInteger(0);
    private final Map<Class<?>, Integer> classIndexes = new ConcurrentHashMap<>();

    private AtomicInteger getCounter(Class<?> aClass) {
        return counters.computeIfAbsent(aClass, (unused) -> new AtomicInteger());
    }

    public Persistency(File folder, boolean saveSources) {
        this.folder = folder;
        this.saveSources = saveSources;
        folder.mkdirs();
        // Output is indented with properties in alphabetical order, and beans with no properties
        // are written as {} instead of failing.
        objectMapper.enable(SerializationFeature.INDENT_OUTPUT);
        objectMapper.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
        objectMapper.enable(MapperFeature.SORT_PROPERTIES_ALPHABETICALLY);

        // Only direct entries are deleted. Files.delete fails on a non-empty subdirectory, which
        // aborts construction with IllegalStateException.
        try (Stream<Path> paths = Files.list(folder.toPath())) {
            paths.forEach((path) -> {
                try {
                    Files.delete(path);
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            });
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void save(ObjectWrapper<?, ?> o, Object data, String... modifiers) {
        // Saves run when saveSources is set or when the wrapper's path has a parent, so objects
        // with parentless paths are skipped by default.
        if (saveSources || o.getPath().getParent() != null) {
            try {
                // Example: saving the first Foo, with Foo the second class seen and the modifier
                // "request", gives 002-Foo-001-request.json. Both numbers come from the class of
                // o's object, not from data.
                String fileName = formatDepth(o) + o.getObject().getClass().getSimpleName() + "-" + String.format("%03d", getCounter(o.getObject().getClass()).incrementAndGet()) +
                        Arrays.stream(modifiers).map((m) -> "-" + m).collect(Collectors.joining("")) +
                        ".json";
                File resultFile = new File(folder + File.separator + fileName);
                // An ErrorMessage is written as its throwable's stack trace text rather than JSON,
                // although the file still ends in .json.
                if (data instanceof ObjectWrapper && ((ObjectWrapper<?, ?>) data).getObject() instanceof ErrorMessage) {
                    //store exception
                    ErrorMessage error = (ErrorMessage) ((ObjectWrapper<?, ?>) data).getObject();
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);

                    error.getThrowable().printStackTrace(pw);
                    String sStackTrace = sw.toString(); // stack trace as a string
                    // getBytes uses the platform default charset.
                    Files.write(resultFile.toPath(), sStackTrace.getBytes());
                } else {
                    if (data instanceof ObjectWrapper) {
                        data = new SerializedObjectWrapper((ObjectWrapper<?, ?>)data);
                    }
                    // ByteString data is parsed first, so it is written as pretty-printed JSON
                    // rather than as bytes. A body that is not valid JSON throws
                    // IllegalStateException from readJson.
                    objectMapper.writeValue(resultFile, data instanceof ByteString ? readJson(((ByteString) data).toArray()) : data);
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Returns the class's first-seen index padded to three digits plus a dash, for example 001-.
     */
    private String formatDepth(ObjectWrapper<?, ?> o) {
        int n = classIndexes.computeIfAbsent(o.getObject().getClass(), (unused) -> classCounter.incrementAndGet());
        return String.format("%03d-", n);
    }

    private Object readJson(byte[] json) {
        // An empty body is stored as an empty string, because Jackson cannot read zero bytes as a
        // value.
        if (json.length == 0) {
            return "";
        }
        try {
            return objectMapper.readValue(json, Object.class);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void removeObsoleteObjects(Set<String> knownOutputs) {
    }

    @Override
    public Set<String> getKnownOutputs(ObjectWrapper<?, ?> parent) {
        // Strips .json from each file name and keeps the names ending with the parent's full path.
        // listFiles returns null if the folder is missing, which requireNonNull turns into a
        // NullPointerException.
        return
                Arrays.stream(Objects.requireNonNull(folder.listFiles())).map(this::getObjectNameFromFileName)
                        .filter((name) -> name.endsWith(parent.getPath().getFullPath())).collect(Collectors.toSet());
    }

    private String getObjectNameFromFileName(File file) {
        // Only a trailing .json is removed; earlier dots stay.
        return file.toPath().getFileName().toString().replaceAll("\\.json$", "");
    }
}
