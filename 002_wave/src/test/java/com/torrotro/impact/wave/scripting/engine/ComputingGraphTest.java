/*
 * Runs ComputingGraph directly, without scripts. Handlers are registered with map, reduce and
 * capture, buildComplete closes the graph, and compute returns a future that is awaited for up to
 * 10 s. Captured Totals, and the throwables of ErrorMessages, go into one copy-on-write list
 * because handlers may run on other threads. Since captured is an instance field and JUnit makes a
 * new instance per test, each test starts with an empty list.
 */
package com.torrotro.impact.wave.scripting.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The engine's rules, on a graph of number-carrying objects.
 */
class ComputingGraphTest {

    static class Start {
        final int n;

        Start(int n) {
            this.n = n;
        }
    }

    static class Item {
        final Start from;
        final int n;

        Item(Start from, int n) {
            this.from = from;
            this.n = n;
        }
    }

    static class Total {
        final List<Integer> items;

        Total(List<Integer> items) {
            this.items = items;
        }
    }

    private final List<Object> captured = new CopyOnWriteArrayList<>();

    /**
     * Each start maps to three items, slowly; a reducer sums up the items of each bucket.
     */
    private ComputingGraph graph(boolean groupByStart) {
        ComputingGraph graph = new ComputingGraph();
        graph.map(Start.class).into(Item.class).via((start, ctx) -> {
            for (int i = 0; i < 3; i++) {
                Thread.sleep(20);
                // Each start emits items numbered n, n+1 and n+2, with a 20 ms pause before each
                // one.
                ctx.emit(new Item(start, start.n + i));
            }
            return null;
        });
        ReduceInterface<Item, Context> reduce = graph.reduce(Item.class);
        if (groupByStart) {
            // Buckets items by the Start they came from, keyed by its n; Start(0) and Start(10)
            // give keys 0 and 10, so there are two buckets.
            reduce = reduce.by(Start.class, start -> start.n);
        }
        reduceIntoTotal(reduce);
        graph.capture(Total.class, captured::add);
        graph.capture(ErrorMessage.class, error -> captured.add(error.getThrowable()));
        graph.buildComplete();
        return graph;
    }

    /**
     * The reducer collects the numbers of its bucket's items into one Total.
     */
    private static void reduceIntoTotal(ReduceInterface<Item, Context> reduce) {
        reduce.into(Total.class).via(stream -> {
            List<Integer> items = new ArrayList<>();
            stream.get(item -> items.add(item.n));
            // The Total is emitted only in onFinish, so its size shows how many items the bucket
            // had received when it finished.
            stream.onFinish(() -> stream.emit(new Total(items)));
        });
    }

    private void compute(ComputingGraph graph, Object... objects) throws Exception {
        Run<Context> run = new Run<>(graph);
        ObjectWrapper<?, Context>[] wrappers = new ObjectWrapper[objects.length];
        for (int i = 0; i < objects.length; i++) {
            // Every object is wrapped through the same Run, with null as the second argument,
            // before compute.
            wrappers[i] = run.wrapObject(objects[i], null);
        }
        graph.compute(wrappers).get(10, TimeUnit.SECONDS);
    }

    private static int size(Object total) {
        return ((Total) total).items.size();
    }

    @Test
    void reducerBucketFinishesOnlyWhenAllItsInputsAreDone() throws Exception {
        compute(graph(false), new Start(0), new Start(10));
        assertEquals(1, captured.size());
        // With no grouping there is one bucket: 2 starts × 3 items = 6 numbers in one Total.
        assertEquals(6, size(captured.get(0)));
    }

    @Test
    void groupByMakesOneBucketPerValue() throws Exception {
        compute(graph(true), new Start(0), new Start(10));
        assertEquals(2, captured.size());
        assertEquals(List.of(3, 3), List.of(size(captured.get(0)), size(captured.get(1))));
    }

    @Test
    void objectsStoppedByTheDepthLimitStillLetTheirReducerFinish() throws Exception {
        ComputingGraph graph = new ComputingGraph();
        // Each Start maps to a new Start and an Item, so the chain never ends by itself. With a
        // depth limit of 3, only two Items are expected to reach the reducer, and its Total must
        // still be emitted.
        graph.map(Start.class).into(Start.class, Item.class).via((start, ctx) -> ctx.emit(new Start(start.n + 1), new Item(start, start.n)));
        reduceIntoTotal(graph.reduce(Item.class));
        graph.capture(Total.class, captured::add);
        graph.buildComplete();
        Run<Context> run = new Run<>(graph);
        graph.compute(run.wrapObject(new Start(0), null).setDepthLimit(3)).get(10, TimeUnit.SECONDS);
        assertEquals(1, captured.size());
        assertEquals(2, size(captured.get(0)));
    }

    @Test
    void bucketsDeferredByAGeneralBucketAreReducedWhenAnEqualOneDrains() throws Exception {
        ComputingGraph graph = new ComputingGraph();
        graph.map(Start.class).into(Item.class).via((start, ctx) -> {
            Thread.sleep(start.n == 1001 ? 300 : 0);
            for (int i = 0; start.n == 1000 && i < 3; i++) {
                ctx.emit(new Item(start, i));
            }
            return null;
        });
        // Two grouping levels. The first is n / 10 as a string, so 1000 and 1001 share the key
        // "100"; the second is the item's n. Start(1001) emits nothing but finishes 300 ms late,
        // while Start(1000) emits items 0, 1 and 2, so three Totals are expected.
        reduceIntoTotal(graph.reduce(Item.class).by(Start.class, start -> String.valueOf(start.n / 10)).by(Item.class, item -> item.n));
        graph.capture(Total.class, captured::add);
        graph.buildComplete();
        compute(graph, new Start(1000), new Start(1001));
        assertEquals(3, captured.size());
    }

    @Test
    void emitToAClassNotDeclaredFailsTheHandler() throws Exception {
        ComputingGraph graph = new ComputingGraph();
        // Item is declared as the output but a Total is emitted, so the failure is expected as one
        // ErrorMessage and no Item is captured.
        graph.map(Start.class).into(Item.class).via((start, ctx) -> ctx.emit(new Total(List.of())));
        graph.capture(Item.class, captured::add);
        graph.capture(ErrorMessage.class, error -> captured.add(error.getThrowable()));
        graph.buildComplete();
        compute(graph, new Start(1));
        assertEquals(1, captured.size());
        assertTrue(captured.get(0).toString().contains("is not registered as output"), captured.get(0).toString());
    }

    @Test
    void buildCompleteRefusesEmittedClassesWithoutHandlers() {
        ComputingGraph graph = new ComputingGraph();
        graph.map(Start.class).into(Item.class).via((start, ctx) -> null);
        // Item is declared as an output but nothing handles it, so buildComplete throws with Item
        // in the message, and capture is refused afterwards as well.
        IllegalStateException refused = assertThrows(IllegalStateException.class, graph::buildComplete);
        assertTrue(refused.getMessage().contains("Item"));
        assertThrows(IllegalStateException.class, () -> graph.capture(Item.class, item -> null));
    }
}
