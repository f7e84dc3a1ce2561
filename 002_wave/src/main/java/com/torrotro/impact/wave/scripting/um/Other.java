/*
 * Mutable holder pairing a map of named relation values with an arbitrary raw object; each setter
 * returns this so calls can be chained.
 */
package com.torrotro.impact.wave.scripting.um;

import java.util.HashMap;
import java.util.Map;

public class Other {
    private Map<String, Object> relations = new HashMap<>();
    private Object raw;

    public Map<String, Object> getRelations() {
        return relations;
    }

    public Other setRelations(Map<String, Object> relations) {
        // Keeps the caller's map itself, so the caller's later changes show through getRelations.
        this.relations = relations;
        return this;
    }

    public Object getRaw() {
        return raw;
    }

    public Other setRaw(Object raw) {
        this.raw = raw;
        return this;
    }
}
