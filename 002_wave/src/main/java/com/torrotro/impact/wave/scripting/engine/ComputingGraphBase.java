/*
 * Dispatches wrapped objects to exactly one handler per source class, matched by exact runtime
 * class, and tracks which reducers sit downstream of each class. Handlers are added first;
 * buildComplete then adds default LogMessage and ErrorMessage handlers, checks that every emitted
 * class has a handler, and orders each class's reducers by stage. compute and every emission
 * through a makeContext context record the group-by values and add 1 to reducer counters before
 * dispatching asynchronously. When a handler's result resolves, handleHandlerResult closes the
 * emitter, subtracts 1, then waits for the emitted futures. A handler failure is computed again as
 * an ErrorMessage child.
 */
package com.torrotro.impact.wave.scripting.engine;

import io.vavr.CheckedFunction1;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Directed computing graph.
 * You can register handlers into it.
 * The handlers can emit other objects.
 */
public class ComputingGraphBase<G extends ComputingGraphBase, C extends ContextBase<C>> {
    private static final Logger logger = LoggerFactory.getLogger(ComputingGraphBase.class);
    /**
     * Source class to the classes its handlers emit.
     */
    private Map<Class<?>, Set<Class<?>>> forward = new HashMap<>();
    /**
     * Mirror of forward, from destination back to sources; bfsBackForClasses walks it.
     */
    private Map<Class<?>, Set<Class<?>>> backward = new HashMap<>();
    private Map<Class<?>, List<ObjectWrapper<Object, C>>> objectsByClass = new HashMap<>();
    /**
     * One handler per source class; a second registration for the same class throws.
     */
    private Map<Class<?>, Handler> handlers = new HashMap<>();
    /**
     * Class to the reducers reachable downstream from it, itself included. buildComplete replaces
     * each value with a list ordered upstream reducer first.
     */
    private Map<Class<?>, Collection<ReducingHandler<?, C>>> applicableReduceHandlers = new HashMap<>();
    private AtomicBoolean buildComplete = new AtomicBoolean(false);
    /**
     * Simple names of source classes; clearRegisteredHandlers empties only this set, not the
     * handlers map.
     */
    private final Set<String> registeredHandlers = new HashSet<>();
    // keyed by simple class name
    private Map<String, Class<?>> allRegisteredClasses = new HashMap<>();
    // those that were used in .by() statements during graph construction
    private Set<Class<?>> allMentionedGroupByClasses = new HashSet<>();

    public List<ObjectWrapper<Object, C>> getObjectsByClass(Class<?> c) {
        // Creates and stores an empty list on first request, so the returned list is the live one.
        return objectsByClass.computeIfAbsent(c, notused -> new ArrayList<>());
    }

    /**
     * Without a context the step completes at once. Otherwise it waits on the context's futures as
     * they are when the step runs, copied into an array.
     */
    private Function<Void, CompletionStage<Void>> collectFutures(C context, ObjectWrapper<?, C> object) {
        return (r) -> {
            logger.info("{} handler of {} resolved, {}", object.getRun(), object, context == null ? "no emitter" : "awaiting for " + context.getFutures().size() + " emitted futures to complete");
            if (context == null) {
                return CompletableFuture.completedFuture(null);
            } else {
                return CompletableFuture.allOf(context.getFutures().toArray(new CompletableFuture[context.getFutures().size()])).thenApply(x -> {
                    logger.info("{} all {} emitted from {} resolved", object.getRun(), context.getFutures().size(), object);
                    return null;
                });
            }
        };
    }

    /**
     * A CompletionStage result is awaited. Any other result, null included, counts as done at once
     * and is discarded. Only then is the emitter closed, then 1 is subtracted unless suppressed,
     * then the emitted futures are awaited, each step starting after the previous finishes.
     */
    public CompletableFuture<Void> handleHandlerResult(ObjectWrapper<?, C> object, C context, Object result, boolean noTriggerReduceCounters) {
        CompletableFuture<? extends Object> resultFuture = (result instanceof CompletionStage) ? ((CompletionStage<?>) result).toCompletableFuture() : CompletableFuture.completedFuture(null);
        return resultFuture.thenComposeAsync(r -> {
            if (context != null) {
                logger.info("{} closing emitter opened by [{}] when processing [{}]", object.getRun(), context.getOpenedBy(), object);
                context.closeEmitter();
            }
            return noTriggerReduceCounters ? CompletableFuture.completedFuture(null) : triggerReduceCounters(object, -1);
        }).thenComposeAsync(collectFutures(context, object));
    }

    CompletableFuture<Void> triggerReduceCounters(ObjectWrapper<?, C> object, int shift) {
        // Looked up by exact runtime class; a class with no reducers downstream finishes at once.
        Collection<ReducingHandler<?, C>> reduceHandlers = applicableReduceHandlers.get(object.getObject().getClass());
        if (reduceHandlers != null) {
            return applyTriggerReduceCounterOneByOne(object, shift, new ArrayList<>(reduceHandlers), 0);
        } else {
            return CompletableFuture.completedFuture(null);
        }
    }

    /**
     * Runs reducers strictly one after another, in the order buildComplete set. For three
     * reducers: start 0, 1, 2, then 3 returns a completed future.
     */
    private CompletableFuture<Void> applyTriggerReduceCounterOneByOne(ObjectWrapper<?, C> object, int shift, ArrayList<ReducingHandler<?, C>> reducingHandlers, int start) {
        if (start >= reducingHandlers.size()) {
            return CompletableFuture.completedFuture(null);
        } else {
            logger.info("going to triggerReduceCounters {} for [{}], [{}], [{} of {}] reducers", shift, object, reducingHandlers.get(start).getName(), start, reducingHandlers.size());
            return triggerReduceCounters(object, shift, reducingHandlers.get(start))
                    .thenComposeAsync(r -> {
                        return applyTriggerReduceCounterOneByOne(object, shift, reducingHandlers, start+1);
                    });
        }
    }

    CompletableFuture<Void> triggerReduceCounters(ObjectWrapper<?, C> object, int shift, ReducingHandler reduceHandler) {
        // Passes the group-by values the object stores under the reducer's first source class, the
        // key computeReducerGroupByValues fills.
        return reduceHandler.triggerReduceCounters(object.getReducingGroupByValues().get(reduceHandler.getFirstSource()), shift, object);
    }

    public <S> MapInterface<S, C> map(Class<S> c) {
        return new MapInterface<>(this, c, Element.makeGenericName("map", c));
    }

    public <S> void capture(Class<S> c, CheckedFunction1<S, Object> f) {
        // Registers immediately through addHandler, so it throws once the build is complete.
        addHandler(new CapturingHandler<>(c, f));
    }

    public <S> ReduceInterface<S, C> reduce(Class<S> firstClass, Class<?>... classes) {
        return new ReduceInterface(this, null, "reduce", null, firstClass, classes);
    }

    public void addHandler(Handler<?, C> handler) {
        if (buildComplete.get()) {
            throw new IllegalStateException("Build is already complete, you can't add another handler now");
        }
        // The check happens here only; addHandlerInternal itself has no guard, so buildComplete
        // can add its defaults after setting the flag.
        addHandlerInternal(handler);
    }

    private void addHandlerInternal(Handler<?, C> handler) {
        for (Class<?> source : handler.getAllSources()) {
            registeredHandlers.add(source.getSimpleName());
            // Keyed by simple name, so two classes with the same simple name overwrite each other
            // here.
            allRegisteredClasses.put(source.getSimpleName(), source);
            if (handlers.containsKey(source)) {
                throw new IllegalStateException("Handler for [" + source.getName() + "] is already registered by [" + getHandlerForClass(source).getName() + "], but now [" + handler.getName() + "] tries to register there again");
            }
            handlers.put(source, handler);
        }
        for (Class<?> destination : handler.getDestinations()) {
            allRegisteredClasses.put(destination.getSimpleName(), destination);
        }
        // Links every source to every destination in both directions.
        addLinks(handler.getAllSources(), handler.destinations);
        if (handler instanceof ReducingHandler) {
            // Remembered so buildComplete can check that each .by() class has a handler.
            Arrays.stream(((ReducingHandler) handler).getGroupBys()).forEach(g -> allMentionedGroupByClasses.add(g.getClazz()));
        }
    }

    public void buildComplete() {
        // getAndSet makes a second call throw, even when two threads call at once.
        if (buildComplete.getAndSet(true)) {
            throw new IllegalStateException("buildComplete already called");
        }
        // Added only when none is registered; routes the message to this logger at its own level.
        if (getHandlerForClass(LogMessage.class) == null) {
            addHandlerInternal(new CapturingHandler<>(LogMessage.class, (LogMessage m) -> {
                switch (m.getLevel()) {
                    case ERROR:
                        logger.error(m.getMsg(), m.getArgs());
                        break;
                    case WARN:
                        logger.warn(m.getMsg(), m.getArgs());
                        break;
                    case INFO:
                        logger.info(m.getMsg(), m.getArgs());
                        break;
                    case DEBUG:
                        logger.debug(m.getMsg(), m.getArgs());
                        break;
                    default:
                        throw new IllegalStateException("Unknown log level: [" + m.getLevel() + "]");
                }
                return null;
            }));
        }
        if (getHandlerForClass(ErrorMessage.class) == null) {
            // Rethrows the carried throwable. innerCompute then throws instead of wrapping it into
            // another ErrorMessage.
            addHandlerInternal(new CapturingHandler<>(ErrorMessage.class, (ErrorMessage m) -> {
                throw m.getThrowable();
            }));
        }
        Set<Class<?>> received = new HashSet<>();
        Set<Class<?>> emitted = new HashSet<>();
        for (Handler handler : handlers.values()) {
            received.addAll(handler.getAllSources());
            for (Class destination : handler.getDestinations()) {
                emitted.add(destination);
            }
        }
        // Destinations that no handler accepts; any left fail the build.
        emitted.removeAll(received);
        if (!emitted.isEmpty()) {
            throw new IllegalStateException("Following classes were registered as emitted, but do not have handlers for them: [" + emitted.stream().map(Class::getSimpleName).collect(Collectors.joining(", ")));
        }
        for (Map.Entry<Class<?>, Handler> handlerForClass : handlers.entrySet()) {
            Handler<?,C> handler = handlerForClass.getValue();
            if (handler instanceof ReducingHandler) {
                // A reducer with several sources appears once per source in handlers; the HashSet
                // keeps one entry per class.
                for (Class<?> c : bfsBackForClasses(handler.getAllSources())) {
                    applicableReduceHandlers.computeIfAbsent(c, r -> new HashSet<>()).add((ReducingHandler<?,C>) handler);
                }
            }
        }
        // Stage 0 holds the most downstream reducers, since each stage waits until no unplaced
        // reducer is registered for its first source.
        List<Set<ReducingHandler<?, C>>> reduceStages = groupReducersIntoStages(handlers.values(), applicableReduceHandlers);
        for (Class<?> aClass : applicableReduceHandlers.keySet()) {
            ArrayList<ReducingHandler<?,C>> reducingHandlers = new ArrayList<>(applicableReduceHandlers.get(aClass));
            // Sorting by stage ascending and then reversing puts upstream reducers first. With R1
            // on A emitting B and R2 on B, the list for A is sorted [R2, R1] and reversed to [R1,
            // R2].
            reducingHandlers.sort(Comparator.comparing(h -> {
                for (int i = 0; i < reduceStages.size(); i++) {
                    if (reduceStages.get(i).contains(h)) {
                        return i;
                    }
                }
                throw new IllegalStateException("Wrong graph - can't find stage for reducer [" + h + "]");
            }));
            Collections.reverse(reducingHandlers);
            // Replacing the value of a key already present is not a structural change, so
            // iterating keySet is not disturbed.
            applicableReduceHandlers.put(aClass, reducingHandlers);
        }
        // validation of all .by() with the class
        for (Class<?> clazz : allMentionedGroupByClasses) {
            // Runs after the defaults are added, so LogMessage and ErrorMessage pass this check.
            if (getHandlerForClass(clazz) == null) {
                throw new IllegalStateException("Class [" + clazz.getSimpleName() + "] was mentioned as .by() but there is no registered handler for it");
            }
        }
    }

    private List<Set<ReducingHandler<?, C>>> groupReducersIntoStages(Collection<Handler> allHandlers, Map<Class<?>, Collection<ReducingHandler<?, C>>> applicableReduceHandlers) {
        List<Set<ReducingHandler<?, C>>> result = new ArrayList<>();
        Set<ReducingHandler<?, C>> known = new HashSet<>();
        Set<ReducingHandler<?, C>> allReducers = allHandlers.stream().filter(h -> h instanceof ReducingHandler).map(h -> (ReducingHandler<?, C>) h).collect(Collectors.toSet());
        // Every pass must place at least one reducer, or the loop would never end; reducers that
        // block each other raise the exception instead.
        while (!allReducers.isEmpty()) {
            Set<ReducingHandler<?, C>> independentReducers = getIndependentReducers(allReducers, applicableReduceHandlers, known);
            if (independentReducers.isEmpty()) {
                throw new IllegalStateException("Impossible reducer dependencies, unable to group reducers into stages");
            } else {
                result.add(new HashSet(independentReducers));
                known.addAll(independentReducers);
                allReducers.removeAll(independentReducers);
            }
        }
        return result;
    }

    private Set<ReducingHandler<?, C>> getIndependentReducers(Set<ReducingHandler<?, C>> allReducers, Map<Class<?>, Collection<ReducingHandler<?, C>>> applicableReduceHandlers, Set<ReducingHandler<?, C>> known) {
        return allReducers.stream().filter(r -> {
            if (applicableReduceHandlers.containsKey(r.firstSource)) {
                // Counts other reducers, not yet placed, that are also registered for r's first
                // source. For R1 on A and R2 on B with R1 emitting B: A maps to both, so R1 waits;
                // B maps only to R2, so R2 goes first.
                long count = applicableReduceHandlers.get(r.firstSource).stream().filter(dependantReducer -> dependantReducer != r && !known.contains(dependantReducer)).count();
                return count == 0;
            } else {
                return true;
            }
        }).collect(Collectors.toSet());
    }

    /**
     * Returns the sources plus every class that can reach them. For A→B→C and sources {C}, steps
     * are {C}, {B}, {A}, then empty, giving {A, B, C}; known stops cycles from repeating.
     */
    private Set<Class<?>> bfsBackForClasses(List<Class<?>> sources) {
        Set<Class<?>> known = new HashSet<>(sources);
        Set<Class<?>> next;
        for (Set<Class<?>> step = new HashSet<>(sources); !step.isEmpty(); step = next) {
            next = new HashSet<>();
            for (Class<?> aClass : step) {
                Set<Class<?>> c = backward.get(aClass);
                if (c != null) {
                    next.addAll(c);
                }
            }
            next.removeAll(known);
            known.addAll(next);
        }
        return known;
    }

    /**
     * @param o - wrapped objects
     */
    public CompletableFuture<Void> compute(ObjectWrapper<?, C>... o) {
        // Each input gets group-by values and a +1 synchronously, blocking on get, before any
        // input is dispatched. Checked failures are rethrown as IllegalStateException.
        for (ObjectWrapper<?, C> objectWrapper : o) {
            if (objectWrapper.getRun() == null) {
                throw new IllegalStateException("objectWrapper can't be computed without Run: [" + objectWrapper.toString() + "]");
            } else {
                computeReducerGroupByValues(objectWrapper);
                try {
                    triggerReduceCounters(objectWrapper, 1).get();
                } catch (InterruptedException | ExecutionException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return innerCompute(o);
    }

    private CompletableFuture<Void> innerCompute(ObjectWrapper<?, C>... objects) {
        if (!buildComplete.get()) {
            throw new IllegalStateException("Graph build is not complete");
        }
        List<CompletableFuture<Void>> futures = new ArrayList<>();
        for (ObjectWrapper<?, C> object : objects) {
            // Receives itself as the argument.
            object.saveIfNecessary(object);
            // A depth limit of zero stops processing of this object, which breaks emission cycles;
            // its reducers still get the -1 that balances its +1.
            if (object.getDepthLimit() == 0) {
                // cycle locker
                futures.add(triggerReduceCounters(object, -1));
            } else {
                logger.info("{} innerCompute {} {}", object.getRun(), object, object.getObject());
                // Exact runtime class: an instance of a subclass does not reach its superclass's
                // handler.
                Handler<?, C> handler = getHandlerForClass(object.getObject().getClass());
                if (handler != null) {
                    // Starting from a completed future with thenComposeAsync runs the handler on
                    // the async pool, not the caller's thread.
                    CompletableFuture<Void> r = CompletableFuture.completedFuture(null)
                            .thenComposeAsync(x -> handler.handleWrapped(this, object))
                            .handle((x, th) -> th)
                            .thenComposeAsync(th -> {
                                if (th != null) {
                                    logger.error("", th);
                                    // avoiding infinite loop
                                    if (object.getObject() instanceof ErrorMessage) {
                                        throw new IllegalStateException(th);
                                    } else {
                                        // The ErrorMessage is a child named "!!!-" plus the
                                        // exception's simple name, and goes through compute so it
                                        // is counted like any input.
                                        return compute(wrapObject(new ErrorMessage(th), object, "!!!-" + th.getClass().getSimpleName()));
                                    }
                                } else {
                                    return CompletableFuture.completedFuture(null);
                                }
                            });
                    futures.add(r.thenApply(x -> {
                        logger.info("{} innerCompute future for {} completed", object.getRun(), object);
                        return null;
                    }));
                } else {
                    // Thrown synchronously here; when reached from a context acceptor, which runs
                    // inside thenComposeAsync, it fails that future instead.
                    throw new IllegalStateException("Handler not registered for class [" + object.getObject().getClass().getName() + "]");
                }

            }
        }
        return CompletableFuture.allOf(futures.toArray(new CompletableFuture[futures.size()]));
    }

    public Handler<?, C> getHandlerForClass(Class<?> aClass) {
        return handlers.get(aClass);
    }

    public C makeContext(ObjectWrapper<?, C> parent, String comment, AtomicInteger counter, List<Object> bucket, Class<?>[] destinations) {
        // Each emitted wrapper gets its group-by values and a +1, blocking on the emitting thread,
        // before the acceptor returns. Only its dispatch is deferred to the async pool.
        return buildContext(parent, comment, destinations, bucket, counter, objectWrapper -> {
            logger.info("{} emitter: {} -> {}, {}", parent.getRun(), parent.toString(), objectWrapper.toString(), comment);
            computeReducerGroupByValues(objectWrapper);
            try {
                triggerReduceCounters(objectWrapper, 1).get();
            } catch (InterruptedException | ExecutionException e) {
                throw new IllegalStateException(e);
            }
            return CompletableFuture.completedFuture(null).thenComposeAsync(r -> innerCompute(objectWrapper));
        });
    }

    private void computeReducerGroupByValues(ObjectWrapper<?, C> objectWrapper) {
        Collection<ReducingHandler<?, C>> reducingHandlers = applicableReduceHandlers.get(objectWrapper.getObject().getClass());
        if (reducingHandlers != null) {
            for (ReducingHandler<?, C> reducingHandler : reducingHandlers) {
                ReduceGroupBy<?>[] groupBys = reducingHandler.getGroupBys();
                // Keyed by the reducer's first source, which must be non-null. An existing list,
                // such as one copied from the parent, is reused, and each group-by receives it
                // with its index.
                List<Object> reducingGroupByValues = objectWrapper.getReducingGroupByValues().computeIfAbsent(
                        Objects.requireNonNull(reducingHandler.getFirstSource()),
                        k -> makeNewGroupBysValuesArray(groupBys.length));
                for (int i = 0; i < groupBys.length; i++) {
                    groupBys[i].computeValueInto(objectWrapper.getObject(), reducingGroupByValues, i);
                }
            }
        }
    }

    public <D> ObjectWrapper<D, C> wrapObject(D object, ObjectWrapper<?, C> parent, String... name) {
        // Only the first name is used; without one the name is the object's simple class name.
        ObjectWrapper<D, C> objectWrapper = new ObjectWrapper<>(object, parent, name.length == 0 ? object.getClass().getSimpleName() : name[0]);
        if (parent != null) {
            // Each parent list is copied, so changes made for the child leave the parent's lists
            // as they are.
            parent.getReducingGroupByValues().forEach((k, v) -> objectWrapper.getReducingGroupByValues().put(Objects.requireNonNull(k), new ArrayList<>(v)));
        }
        return objectWrapper;
    }

    private List<Object> makeNewGroupBysValuesArray(int length) {
        List<Object> r = new ArrayList<>(length);
        for (int i = 0; i < length; i++) {
            // One placeholder per group-by: two group-bys give [UNDEFINED, UNDEFINED].
            r.add(Undefined.UNDEFINED);
        }
        return r;
    }

    public boolean shouldBeReduced(ObjectWrapper<?, C> objectWrapper) {
        // Exact runtime class, like dispatch.
        return getHandlerForClass(objectWrapper.getObject().getClass()) instanceof ReducingHandler;
    }

    private void addLinks(List<Class<?>> sources, Class<?>[] destinations) {
        for (Class<?> source : sources) {
            for (Class<?> destination : destinations) {
                forward.computeIfAbsent(source, notused -> new HashSet<>()).add(destination);
                backward.computeIfAbsent(destination, notused -> new HashSet<>()).add(source);
            }
        }
    }

    public void clearRegisteredHandlers() {
        registeredHandlers.clear();
    }

    public Set<String> getRegisteredHandlers() {
        return registeredHandlers;
    }

    public Map<String, Class<?>> getAllRegisteredClasses() {
        return allRegisteredClasses;
    }

    public Collection<Handler> getHandlers() {
        // Live view of the map's values, one entry per source class, so a handler with several
        // sources appears several times.
        return handlers.values();
    }

    protected C buildContext(ObjectWrapper<?, C> openedBy, String comment, Class<?>[] destinations, List<Object> bucket,
                       AtomicInteger counter, Function<ObjectWrapper<?, C>, CompletableFuture<Void>> acceptor) {
        // The cast to C holds when C is Context, as in ComputingGraph; a graph with another
        // context type must override this.
        return (C) new Context((ObjectWrapper) openedBy, comment, destinations, bucket, counter, (Function) acceptor);
    }
}
