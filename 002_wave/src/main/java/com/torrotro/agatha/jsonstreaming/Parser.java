package com.torrotro.agatha.jsonstreaming;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.async.ByteArrayFeeder;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Streaming JSON parser, fed with write() as a body arrives. onArray and onObject callbacks get the
 * path of each array or object that starts ("" for the top-level value, "/name" for a member,
 * "[3]" appended for an array element, or "[]" when indexes are skipped), except inside a value
 * that a fill is already collecting. A callback may call fillList or fillMap to collect the value
 * that just started, as plain lists, maps and scalars; the target is filled when that value ends.
 */
public class Parser {

    private final JsonParser parser;
    private final List<Consumer<String>> arrayCallbacks = new ArrayList<>();
    private final List<Consumer<String>> objectCallbacks = new ArrayList<>();
    private final Deque<Frame> frames = new ArrayDeque<>();
    private boolean skipIndexesInPaths;

    /**
     * One array or object being read; value is only built while a fill collects it.
     */
    private static class Frame {
        final boolean array;
        final String path;
        /**
         * Number of finished children so far, which is the index the next array element gets.
         */
        int index;
        /**
         * The latest member name; the value that follows is stored under it.
         */
        String field;
        Object value;
        /**
         * Every fill asked for this value; each target receives the same contents.
         */
        final List<Object> targets = new ArrayList<>();

        Frame(boolean array, String path) {
            this.array = array;
            this.path = path;
        }
    }

    public Parser() {
        try {
            // Non-blocking: nextToken returns NOT_AVAILABLE when the fed bytes run out, instead of
            // waiting for more.
            parser = new JsonFactory().createNonBlockingByteArrayParser();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public Parser setSkipIndexesInPaths(boolean skipIndexesInPaths) {
        this.skipIndexesInPaths = skipIndexesInPaths;
        return this;
    }

    public void onArray(Consumer<String> callback) {
        arrayCallbacks.add(callback);
    }

    public void onObject(Consumer<String> callback) {
        objectCallbacks.add(callback);
    }

    /**
     * Collects the array that just started into the list.
     */
    public void fillList(List<?> list) {
        fill(true, list);
    }

    /**
     * Collects the object that just started into the map.
     */
    public void fillMap(Map<?, ?> map) {
        fill(false, map);
    }

    private void fill(boolean array, Object target) {
        Frame frame = frames.peek();
        // The frame on top is the value whose callback is running; a fill of the wrong kind, or
        // with nothing open, throws.
        if (frame == null || frame.array != array) {
            throw new IllegalStateException("fill" + (array ? "List" : "Map") + " called when no such value starts");
        }
        // Two fills on one value share a single collected value, and each target gets all of it
        // when the value ends.
        if (frame.value == null) {
            frame.value = array ? new ArrayList<>() : new LinkedHashMap<>();
        }
        frame.targets.add(target);
    }

    public void write(byte[] bytes) throws IOException {
        ((ByteArrayFeeder) parser.getNonBlockingInputFeeder()).feedInput(bytes, 0, bytes.length);
        readAvailable();
    }

    public void close() throws IOException {
        ((ByteArrayFeeder) parser.getNonBlockingInputFeeder()).endOfInput();
        readAvailable();
        parser.close();
    }

    private void readAvailable() throws IOException {
        JsonToken token;
        // Stops at NOT_AVAILABLE when the bytes so far are used up mid-document, and at null once
        // input has ended.
        while ((token = parser.nextToken()) != null && token != JsonToken.NOT_AVAILABLE) {
            switch (token) {
                case START_ARRAY:
                case START_OBJECT:
                    start(token == JsonToken.START_ARRAY);
                    break;
                case END_ARRAY:
                case END_OBJECT:
                    end();
                    break;
                case FIELD_NAME:
                    frames.peek().field = parser.currentName();
                    break;
                case VALUE_STRING:
                    value(parser.getText());
                    break;
                case VALUE_NUMBER_INT:
                case VALUE_NUMBER_FLOAT:
                    // getNumberValue picks the smallest fitting type, so -3 arrives as Integer and
                    // 2.5 as Double, as ParserTest expects.
                    value(parser.getNumberValue());
                    break;
                case VALUE_TRUE:
                case VALUE_FALSE:
                    value(parser.getBooleanValue());
                    break;
                default:
                    // VALUE_NULL lands here and is stored as null, keeping its place in a
                    // collected list.
                    value(null);
            }
        }
    }

    private void start(boolean array) {
        Frame parent = frames.peek();
        // A member jobs of the root gives /jobs, its third element /jobs[2], or /jobs[] when
        // skipping indexes; every top-level value gets "".
        Frame frame = new Frame(array, parent == null ? "" : parent.array
                ? parent.path + (skipIndexesInPaths ? "[]" : "[" + parent.index + "]")
                : parent.path + "/" + parent.field);
        frames.push(frame);
        // Inside a value being collected the child is built too, but no callback runs, so fills
        // only start at the outermost collected value.
        if (parent != null && parent.value != null) {
            frame.value = array ? new ArrayList<>() : new LinkedHashMap<>();
        } else {
            (array ? arrayCallbacks : objectCallbacks).forEach(callback -> callback.accept(frame.path));
        }
    }

    @SuppressWarnings("unchecked")
    private void end() {
        Frame frame = frames.pop();
        // Targets receive the contents only now, so a filled list or map stays unchanged until its
        // value has fully arrived.
        for (Object target : frame.targets) {
            if (frame.array) {
                ((List<Object>) target).addAll((List<Object>) frame.value);
            } else {
                ((Map<Object, Object>) target).putAll((Map<Object, Object>) frame.value);
            }
        }
        // Hands the finished value to a collecting parent and moves the parent's index on; when
        // nothing collects, the value is null and only the index moves.
        value(frame.value);
    }

    /**
     * Adds a finished value to the container being collected, if any, and moves past it.
     */
    @SuppressWarnings("unchecked")
    private void value(Object value) {
        Frame parent = frames.peek();
        // A top-level value has no container, so it is dropped here.
        if (parent == null) {
            return;
        }
        if (parent.value != null) {
            if (parent.array) {
                ((List<Object>) parent.value).add(value);
            } else {
                ((Map<Object, Object>) parent.value).put(parent.field, value);
            }
        }
        // Objects count their members too, but only an array's index appears in paths.
        parent.index++;
    }
}
