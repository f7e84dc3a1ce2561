/*
 * Gives an ObjectWrapper a JSON shape. There is one property named after the payload's simple
 * class name that holds the payload, plus the group-by values keyed by class simple name under
 * zzzReducingGroupByValues. Jackson writes properties through the any-getter and routes unknown
 * ones through the any-setter. convert rebuilds an ObjectWrapper by resolving names through a
 * caller-supplied map from name to class.
 */
package com.torrotro.impact.wave.scripting.engine;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

@SuppressWarnings("ALL")
public class SerializedObjectWrapper {
    private Map<String, Object> object = new HashMap<>();
    private Map<String, List<Object>> zzzReducingGroupByValues = new HashMap<>();

    public SerializedObjectWrapper() {
    }

    /**
     * Ignored so that the group-by values are written once, through anyGetter.
     */
    @JsonIgnore
    public Map<String, List<Object>> getZzzReducingGroupByValues() {
        return zzzReducingGroupByValues;
    }

    public SerializedObjectWrapper setZzzReducingGroupByValues(Map<String, List<Object>> groupByValues) {
        this.zzzReducingGroupByValues = groupByValues;
        return this;
    }

    @SuppressWarnings("unused")
    @JsonAnyGetter
    public Map<String, Object> anyGetter() {
        // Copying into a TreeMap sorts the properties by name and leaves the payload map
        // unchanged.
        Map<String, Object> all = new TreeMap<>(object);
        all.put("zzzReducingGroupByValues", zzzReducingGroupByValues);
        return all;
    }

    @JsonAnySetter
    public SerializedObjectWrapper anySetter(String name, Object value) {
        if (name.equals("zzzReducingGroupByValues"))
            zzzReducingGroupByValues = (Map<String, List<Object>>) value;
        else
            object.put(name, value);
        return this;
    }

    public ObjectWrapper<?, ?> convert(ObjectMapper objectMapper, Map<String, Class<?>> classes, DebuggingPersistencyInterface debuggingPersistencyInterface, String method) {
        // The first key is taken as the class name, which relies on the map holding exactly one
        // entry, as the wrapping constructor leaves it. An empty map makes next() throw
        // NoSuchElementException.
        String className = this.object.keySet().iterator().next();
        Class<?> klass = classes.get(className);
        if (klass == null)
            throw new IllegalStateException("[" + className + "] class is not known to ComputingGraph");
        ObjectWrapper<?, ?> objectWrapper = new ObjectWrapper<>(objectMapper.convertValue(this.object.get(className), klass), new Path(null, method), debuggingPersistencyInterface);
        // Group-by entries whose class name is not in classes are dropped without notice.
        zzzReducingGroupByValues.forEach((k, v) -> {
            if (classes.containsKey(k))
                objectWrapper.getReducingGroupByValues().put(classes.get(k), v);
        });
        return objectWrapper;
    }

    public SerializedObjectWrapper(ObjectWrapper<?, ?> objectWrapper) {
        // Collectors.toMap throws IllegalStateException if two group-by classes share a simple
        // name.
        this.zzzReducingGroupByValues = objectWrapper.getReducingGroupByValues().entrySet().stream().collect(Collectors.toMap(e -> e.getKey().getSimpleName(), e -> e.getValue()));
        this.object.put(objectWrapper.getObject().getClass().getSimpleName(), objectWrapper.getObject());
    }
}
