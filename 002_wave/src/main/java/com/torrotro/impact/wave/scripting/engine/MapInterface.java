/*
 * First step of a map definition, named "map(Src)"; into sets the output classes and returns the
 * next step.
 */
package com.torrotro.impact.wave.scripting.engine;

@SuppressWarnings("unchecked")
public class MapInterface<S, C extends ContextBase<C>> extends Element {
    private final Class<S> src;
    private final String name;

    MapInterface(ComputingGraphBase computingGraph, Class<S> src, String name) {
        super(computingGraph, "map", src);
        this.src = src;
        this.name = name;
    }

    /**
     * The next step's name is the stored name plus ".into(...)" with the classes. Calling into
     * twice throws, because the new step marks this one as used.
     */
    public MapWithInterface<S, C> into(Class<?>... classes) {
        return new MapWithInterface<>(computingGraph, this, "with", src, new Class[0], classes, name + makeGenericName(".into", null, classes));
    }
}
