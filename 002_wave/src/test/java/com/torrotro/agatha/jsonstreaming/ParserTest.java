/*
 * Feeds one body to Parser in three-byte pieces, so names and numbers are split across writes. It
 * then checks the paths passed to callbacks and what fillMap and fillList collect.
 */
package com.torrotro.agatha.jsonstreaming;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ParserTest {

    /**
     * The body mixes nested objects, an array holding true, null, a float and a string, and a
     * negative integer.
     */
    private static final String BODY = "{\"name\": \"app\", \"jobs\": [{\"n\": 1}, {\"b\": [true, null, 2.5, \"x\"]}], \"count\": -3}";

    /**
     * Feeds the body three bytes at a time, as a response body arrives in pieces.
     */
    private static void writeInPieces(Parser parser) throws Exception {
        byte[] bytes = BODY.getBytes(StandardCharsets.UTF_8);
        // Math.min shortens the last piece so the copy never runs past the end of the array.
        for (int i = 0; i < bytes.length; i += 3) {
            parser.write(Arrays.copyOfRange(bytes, i, Math.min(i + 3, bytes.length)));
        }
    }

    @Test
    void fillCollectsTheTopLevelValueAsListsAndMaps() throws Exception {
        Parser parser = new Parser();
        Map<Object, Object> root = new HashMap<>();
        List<String> paths = new ArrayList<>();
        parser.onObject(path -> {
            paths.add(path);
            // Filling at the root path "" collects the whole document. Values inside a collected
            // value raise no callbacks, so paths ends up as just "".
            parser.fillMap(root);
        });
        writeInPieces(parser);
        // Numbers come from Jackson's getNumberValue, so -3 and 1 compare as Integer and 2.5 as
        // Double. Arrays.asList is used because List.of rejects null.
        assertEquals(Map.of("name", "app", "count", -3, "jobs", List.of(Map.of("n", 1),
                Map.of("b", Arrays.asList(true, null, 2.5, "x")))), root);
        assertEquals(List.of(""), paths);
        parser.close();
    }

    @Test
    void callbacksNameEachValueByItsPath() throws Exception {
        List<String> indexed = new ArrayList<>();
        Parser parser = new Parser();
        parser.onObject(indexed::add);
        parser.onArray(indexed::add);
        writeInPieces(parser);
        // Object and array paths arrive in document order, and the array nested in the second job
        // is "/jobs[1]/b".
        assertEquals(List.of("", "/jobs", "/jobs[0]", "/jobs[1]", "/jobs[1]/b"), indexed);

        List<String> skipped = new ArrayList<>();
        List<Object> jobs = new ArrayList<>();
        Parser skipping = new Parser().setSkipIndexesInPaths(true);
        skipping.onObject(skipped::add);
        skipping.onArray(path -> {
            skipped.add(path);
            if (path.equals("/jobs")) {
                skipping.fillList(jobs);
            }
        });
        writeInPieces(skipping);
        // Once "/jobs" is being filled, its elements raise no callbacks. Without that fill,
        // "/jobs[]" would appear twice, followed by "/jobs[]/b".
        assertEquals(List.of("", "/jobs"), skipped);
        // The two job objects are collected as maps.
        assertEquals(2, jobs.size());
    }
}
