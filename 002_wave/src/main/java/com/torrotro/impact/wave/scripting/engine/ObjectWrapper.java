/*
 * Wraps one value moving through the graph, together with its naming Path, its run, an optional
 * debugging store, a remaining depth limit, a stage number and the group-by values used when
 * reducing. A child wrapper takes the parent's path, store, run and depth limit, with the limit
 * lowered by one. The stage starts at zero for every new wrapper.
 */
package com.torrotro.impact.wave.scripting.engine;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class ObjectWrapper<T, C extends ContextBase<C>> {
    private final T object;
    private final Path path;
    private final Map<Class<?>, List<Object>> reducingGroupByValues = new HashMap<>();
    private DebuggingPersistencyInterface debuggingPersistencyInterface;
    /**
     * -1 means no limit; any other value goes down by one per child generation. For example, a
     * parent limit of 3 gives the child 2.
     */
    private int depthLimit = -1;
    private Run run;
    private int stage;

    public ObjectWrapper(T object, ObjectWrapper<?, C> parent, String name) {
        this.object = object;
        this.path = new Path(parent == null ? null : parent.getPath(), name);
        this.debuggingPersistencyInterface = parent == null ? null : parent.debuggingPersistencyInterface;
        if (parent != null) {
            this.depthLimit = parent.depthLimit == -1 ? -1 : parent.depthLimit - 1;
            this.run = parent.run;
        }
    }

    /**
     * Root constructor: the depth limit stays -1 and the run stays null. setRun must be called
     * before rememberProcessedClass, or before a context emits children through getRun().
     */
    public ObjectWrapper(T object, Path path, DebuggingPersistencyInterface debuggingPersistencyInterface) {
        this.object = object;
        this.path = path;
        this.debuggingPersistencyInterface = debuggingPersistencyInterface;
    }

    public T getObject() {
        return object;
    }

    public Path getPath() {
        return path;
    }

    /**
     * Returns the live map, so changes made by callers also change equals and hashCode.
     */
    public Map<Class<?>, List<Object>> getReducingGroupByValues() {
        return reducingGroupByValues;
    }

    @Override
    public String toString() {
        // Adds the part of Object.toString after the last '@', as in "Foo-0---root(1b6d3586)", so
        // wrappers with the same path can be told apart.
        return path.getFullPath() + "(" + super.toString().replaceAll("^.*\\@", "") + ")";
    }

    public DebuggingPersistencyInterface getDebuggingPersistencyInterface() {
        return debuggingPersistencyInterface;
    }

    /**
     * Does nothing when no debugging store was set or inherited.
     */
    public void saveIfNecessary(Object object, String... modifiers) {
        if (debuggingPersistencyInterface != null) {
            debuggingPersistencyInterface.save(this, object, modifiers);
        }
    }

    public ObjectWrapper<T, C> setDebuggingPersistencyInterface(DebuggingPersistencyInterface debuggingPersistencyInterface) {
        this.debuggingPersistencyInterface = debuggingPersistencyInterface;
        return this;
    }

    /**
     * Equality and the hash use the value, the path, the group-by map and the debugging store, but
     * not the run, depth limit or stage.
     */
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ObjectWrapper<?, C> that = (ObjectWrapper<?, C>) o;
        return Objects.equals(object, that.object) &&
                Objects.equals(path, that.path) &&
                Objects.equals(reducingGroupByValues, that.reducingGroupByValues) &&
                Objects.equals(debuggingPersistencyInterface, that.debuggingPersistencyInterface);
    }

    public int hashCode() {
        return Objects.hash(object, path, reducingGroupByValues, debuggingPersistencyInterface);
    }

    public int getDepthLimit() {
        return depthLimit;
    }

    public ObjectWrapper<T, C> setDepthLimit(int depthLimit) {
        this.depthLimit = depthLimit;
        return this;
    }

    public Run<C> getRun() {
        return run;
    }

    public ObjectWrapper<T, C> setRun(Run run) {
        this.run = run;
        return this;
    }

    public void rememberProcessedClass() {
        run.rememberProcessedClass(getObject().getClass().getSimpleName());
    }

    public int getStage() {
        return stage;
    }

    public ObjectWrapper<T, C> setStage(int stage) {
        this.stage = stage;
        return this;
    }
}
