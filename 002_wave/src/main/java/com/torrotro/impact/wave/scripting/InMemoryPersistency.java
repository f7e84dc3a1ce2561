/*
 * Keeps ObjectWrappers in a HashMap keyed by their path string, so saving a second wrapper with
 * the same path replaces the first, and loading an unknown path returns null.
 */
package com.torrotro.impact.wave.scripting;

import com.torrotro.impact.wave.scripting.engine.ObjectWrapper;
import com.torrotro.impact.wave.scripting.engine.Path;

import java.util.HashMap;
import java.util.Map;

public class InMemoryPersistency implements ComputingGraphPersistencyInterface {
    Map<String, ObjectWrapper<?, ?>> store = new HashMap<>();
    @Override public void save(ObjectWrapper objectWrapper) {
        store.put(objectWrapper.getPath().getPathAsString(), objectWrapper);
    }

    @Override public ObjectWrapper load(Path path) {
        return store.get(path.getPathAsString());
    }
}
