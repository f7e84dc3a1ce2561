/*
 * Gives Groovy scripts one static entry point for declaring handlers. Every builder method
 * delegates to stagingComputingGraph, so cleanStagingHandlers must run first or those calls fail
 * on a null graph. After the scripts have run, switchToStagingHandlers promotes the staging graph
 * to current, completes its build and starts a new empty staging graph, so declarations from a
 * later reload never touch the graph in use. Processing code reads the current graph through
 * getCurrentComputingGraph. All state is static and so shared by every caller in the JVM, and
 * Sandbox serializes reloads by locking on this class.
 */
package com.torrotro.impact.wave.scripting;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.torrotro.agatha.crawlers.api.IngestionApiAsync;
import com.torrotro.agatha.logging.AgathaLogger;
import com.torrotro.impact.api.CheckWhichUMArtefactsAreKnownRequestVM;
import com.torrotro.impact.api.CheckWhichUMArtefactsAreKnownResponseVM;
import com.torrotro.impact.api.PushCrawlerUMDataResponseVM;
import com.torrotro.impact.api.PushCrawlerUMMessagesRequestVM;
import com.torrotro.impact.api.PushProbeUMStatusRequestVM;
import com.torrotro.impact.api.SetContextKeyRequest;
import com.torrotro.impact.wave.WaveSystem;
import com.torrotro.impact.wave.scripting.engine.MapInterface;
import com.torrotro.impact.wave.scripting.engine.ReduceInterface;
import com.torrotro.impact.wave.scripting.http.AckOrNackInterface;
import com.torrotro.impact.wave.scripting.http.ApiInterfaceWithOrWithoutResponse;
import com.torrotro.impact.wave.scripting.http.ApiInterfaceWithResponse;
import com.torrotro.impact.wave.scripting.http.ApiInterfaceWithoutResponse;
import com.torrotro.impact.wave.scripting.http.PushDataRequestVM;
import com.torrotro.impact.wave.scripting.http.RequestComputingGraph;
import com.torrotro.impact.wave.scripting.http.RequestInterface;
import com.torrotro.impact.wave.scripting.http.WaveContext;
import com.torrotro.impact.wave.scripting.http.signals.NoMoreData;
import com.torrotro.impact.wave.scripting.http.signals.NoMoreMessages;

import io.vavr.CheckedFunction1;

public class PluginInterface {
    /**
     * Receives the handlers that scripts declare during a reload; it is null until
     * cleanStagingHandlers first runs.
     */
    private static RequestComputingGraph stagingComputingGraph;
    /**
     * Graph that processing uses; it is null until the first switchToStagingHandlers and stays
     * unchanged when a reload fails before the switch.
     */
    private static RequestComputingGraph currentComputingGraph;
    /**
     * Only written; setPluginId copies each new value into the graphs that exist at that moment.
     */
    private static String pluginId = "";
    private static boolean trace = false;

    public static <S> MapInterface<S, WaveContext> map(Class<S> clazz) {
        return stagingComputingGraph.map(clazz);
    }

    public static <S> ReduceInterface<S, WaveContext> reduce(Class<S> cls, Class<?>... keyNames) {
        return stagingComputingGraph.reduce(cls, keyNames);
    }

    public static <S> void capture(Class<S> c, CheckedFunction1<S, Object> function) {
        stagingComputingGraph.capture(c, function);
    }

    public static MapInterface<Probe, WaveContext> probe() {
        return stagingComputingGraph.map(Probe.class);
    }

    public static MapInterface<Launch, WaveContext> launch() {
        return stagingComputingGraph.map(Launch.class);
    }
    public static <S> RequestInterface<S> request(Class<S> clazz) {
        return stagingComputingGraph.request(clazz);
    }
    public static <S> AckOrNackInterface<S> ackOrNack(Class<S> clazz, Class<S>... others) {
        return stagingComputingGraph.ackOrNack(clazz, others);
    }
    public static <S> ApiInterfaceWithoutResponse<S, PushProbeUMStatusRequestVM, Void, Void> sendProbeResults(Class<S> source) {
        return stagingComputingGraph.sendProbeResults(source);
    }
    public static <S> ApiInterfaceWithoutResponse<S, PushCrawlerUMMessagesRequestVM, Void, Void> pushMessages(Class<S> source) {
        return stagingComputingGraph.pushMessages(source);
    }
    public static <S> ApiInterfaceWithResponse<S, CheckWhichUMArtefactsAreKnownRequestVM, CheckWhichUMArtefactsAreKnownResponseVM, Void> checkWhichArtefactsAreKnown(Class<S> source) {
        return stagingComputingGraph.checkWhichArtefactsAreKnown(source);
    }
    public static <S> ApiInterfaceWithOrWithoutResponse<S, PushDataRequestVM, PushCrawlerUMDataResponseVM, NoMoreMessages> pushData(Class<S> source) {
        return stagingComputingGraph.pushData(source);
    }
    public static <S> ApiInterfaceWithoutResponse<S, SetContextKeyRequest, Void, NoMoreData> sendContextKeyValues(Class<S> source) {
        return stagingComputingGraph.sendContextKeyValues(source);
    }

    /**
     * No instances are made, because every member is static.
     */
    private PluginInterface() {
    }

    /**
     * Replaces the staging graph with a new empty one and discards anything registered on the old
     * one; Sandbox passes a null logger here.
     */
    static void cleanStagingHandlers(WaveSystem waveSystem, IngestionApiAsync ingestionApi, AgathaLogger agathaLogger, ObjectMapper objectMapper) {
        stagingComputingGraph = new RequestComputingGraph(waveSystem, ingestionApi, agathaLogger, objectMapper);
    }

    /**
     * Order matters: the staging graph becomes current and gets buildComplete before a new staging
     * graph is created, so the builder methods can no longer reach the promoted graph.
     */
    static void switchToStagingHandlers(WaveSystem waveSystem, IngestionApiAsync ingestionApi, AgathaLogger agathaLogger, ObjectMapper objectMapper) {
        currentComputingGraph = stagingComputingGraph;
        currentComputingGraph.buildComplete();
        cleanStagingHandlers(waveSystem, ingestionApi, agathaLogger, objectMapper);
    }

    public static RequestComputingGraph getStagingComputingGraph() {
        return stagingComputingGraph;
    }

    public static RequestComputingGraph getCurrentComputingGraph() {
        return currentComputingGraph;
    }
    /**
     * The null checks let this run before any graph exists; the value goes to whichever of the two
     * graphs is present.
     */
    public static void setPluginId(String pluginId) {
        PluginInterface.pluginId = pluginId;
        if(stagingComputingGraph !=null)
            stagingComputingGraph.setPluginId(pluginId);
        if(currentComputingGraph != null)
            currentComputingGraph.setPluginId(pluginId);
    }

    /**
     * Only stored here; readers poll it through isTrace.
     */
    public static void setTrace(boolean trace) {
        PluginInterface.trace = trace;
    }

    public static boolean isTrace() {
        return trace;
    }

}
