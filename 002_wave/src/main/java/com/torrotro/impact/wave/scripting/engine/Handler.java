/*
 * Base for the processing steps a computing graph runs. A handler declares its source and output
 * classes and turns one wrapped object into a future. The constructor always appends LogMessage
 * and ErrorMessage to the declared destinations. handleWrapped routes each call through an
 * optional wrapper around handle.
 */
package com.torrotro.impact.wave.scripting.engine;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public abstract class Handler<S, C extends ContextBase<C>> {
    protected Class<S> firstSource;
    protected Class<?>[] sources;
    protected Class<?>[] destinations;
    private Function<Supplier<CompletableFuture<Void>>, CompletableFuture<Void>> wrapper;
    private final String name;

    public Handler(String name, Class<S> firstSource, Class<?>[] sources, Class<?>[] destinations) {
        Objects.requireNonNull(firstSource);
        this.firstSource = firstSource;
        this.sources = sources;
        // Two extra slots hold LogMessage and ErrorMessage: declared {Bar} becomes {Bar,
        // LogMessage, ErrorMessage}. A null destinations array fails here, and the sources array
        // is kept as given.
        this.destinations = new Class[destinations.length + 2];
        System.arraycopy(destinations, 0, this.destinations, 0, destinations.length);
        this.destinations[destinations.length] = LogMessage.class;
        this.destinations[destinations.length + 1] = ErrorMessage.class;
        this.name = name;
    }

    public abstract CompletableFuture<Void> handle(ComputingGraphBase<?, C> computingGraph, ObjectWrapper<?, C> object);

    public CompletableFuture<Void> handleWrapped(ComputingGraphBase computingGraph, ObjectWrapper<?, C> object) {
        if (wrapper != null) {
            // The wrapper receives a supplier, so handle runs only when, and only if, the wrapper
            // calls it.
            return wrapper.apply(() -> handle(computingGraph, object));
        } else {
            return handle(computingGraph, object);
        }
    }

    public List<Class<?>> getAllSources() {
        // The first source comes first, followed by the others in declared order.
        return Stream.concat(Stream.of(firstSource), Arrays.stream(sources)).collect(Collectors.toList());
    }

    public Class<?>[] getDestinations() {
        return destinations;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "Handler{" +
                "firstSource=" + firstSource +
                ", sources=" + Arrays.toString(sources) +
                ", destinations=" + Arrays.toString(destinations) +
                ", name='" + name + '\'' +
                ", " + super.toString() +
                '}';
    }

    public Class<S> getFirstSource() {
        return firstSource;
    }

    public Handler<S, C> setWrapper(Function<Supplier<CompletableFuture<Void>>, CompletableFuture<Void>> wrapper) {
        this.wrapper = wrapper;
        return this;
    }
}
