/*
 * Immutable chain of names from a node back to its root, used to name wrapped objects; equality
 * compares the names along the whole chain.
 */
package com.torrotro.impact.wave.scripting.engine;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Objects;

public class Path {
    private final Path parent;
    private final String name;

    public Path(Path parent, String name) {
        this.parent = parent;
        this.name = name;
    }

    @JsonIgnore
    public String getPathAsString() {
        // Root first, joined by "--": a root "r" with a child "a" gives "r--a".
        return (parent != null ? parent.getPathAsString() + "--" : "") + name;
    }

    @JsonIgnore
    public String getFullPath() {
        // Leaf first, joined by "---": the same chain gives "a---r". JsonIgnore keeps both derived
        // strings out of JSON output.
        return name + (parent == null ? "" : "---" + parent.getFullPath());
    }

    public Path getParent() {
        return parent;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Path path = (Path) o;
        return Objects.equals(parent, path.parent) &&
                Objects.equals(name, path.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(parent, name);
    }
}
