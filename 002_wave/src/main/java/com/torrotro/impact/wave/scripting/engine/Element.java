/*
 * Base for the fluent builder steps of a computing graph. Each step gets a dotted name built from
 * its parent's name, the method and the simple names of its classes. A step may be the parent of
 * only one following step, and this is enforced when that child is constructed.
 */
package com.torrotro.impact.wave.scripting.engine;

import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public abstract class Element {
    private boolean used;
    private String name;
    protected final ComputingGraphBase computingGraph;

    /**
     * Marks this element as consumed; a second call throws IllegalStateException, so the same step
     * cannot be extended twice.
     */
    void checkUsed() {
        if (used) {
            throw new IllegalStateException("element " + name + " is already used");
        } else {
            used = true;
        }
    }

    @SuppressWarnings("unchecked")
    Element(ComputingGraphBase computingGraph, Element parent, String method, Class<?> firstSource, Class<?>... sources) {
        this.computingGraph = computingGraph;
        // Example: a parent named "map(Foo)", method "with" and the classes Foo, null and Bar give
        // "map(Foo).with(Foo, Bar)"; null classes are dropped.
        this.name =
                (parent == null ? "" : parent.name + ".") +
                        method +
                        "(" +
                        Stream.concat(Stream.of(firstSource), Arrays.stream(sources))
                                .filter(Objects::nonNull)
                                .map(Class::getSimpleName)
                                .collect(Collectors.joining(", ")) +
                        ")";
        if (parent != null) {
            parent.checkUsed();
        }
    }

    Element(ComputingGraphBase computingGraph, String method, Class<?> firstSource, Class<?>... sources) {
        this(computingGraph, null, method, firstSource, sources);
    }

    public String getName() {
        return name;
    }

    public String makeName(String method, Class<?> firstClass, Class<?>... otherClasses) {
        return name + "." + makeGenericName(method, firstClass, otherClasses);
    }

    /**
     * Same format without a parent prefix. Passing null as firstClass, as the builders do, leaves
     * only the other classes: ("into", null, Bar, Baz) gives "into(Bar, Baz)".
     */
    public static String makeGenericName(String method, Class<?> firstClass, Class<?>... otherClasses) {
        return method + "(" +
                Stream.concat(Stream.of(firstClass), Arrays.stream(otherClasses))
                        .filter(Objects::nonNull)
                        .map(Class::getSimpleName)
                        .collect(Collectors.joining(", ")) +
                ")";
    }
}
