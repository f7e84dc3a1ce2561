/*
 * Owns one Akka actor system and its stream materializer, and runs each incoming crawler message
 * through the current scripting computing graph. Data, context keys, probe results and acks
 * produced for an action are handed to the consumers given at construction, together with this
 * instance. process drains a message source with at most eight messages computed at once. shutdown
 * clears the runnable flag before it terminates the actor system, so isRunnable reads false from
 * that point on.
 */
package com.torrotro.impact.wave;

import akka.actor.ActorSystem;
import akka.actor.Terminated;
import akka.event.Logging;
import akka.stream.ActorMaterializer;
import akka.stream.Attributes;
import akka.stream.Materializer;
import akka.stream.javadsl.Sink;
import akka.stream.javadsl.Source;

import com.torrotro.impact.api.CrawlerMessageWithCredentials;
import com.torrotro.impact.api.ProbeResultMetadataVM;
import com.torrotro.impact.wave.scripting.PluginInterface;
import com.torrotro.impact.wave.scripting.engine.ObjectWrapper;
import com.torrotro.impact.wave.scripting.http.RequestComputingGraph;
import com.torrotro.impact.wave.scripting.http.WaveRun;
import com.torrotro.impact.wave.scripting.sandbox.Persistency;

import io.vavr.Function2;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WaveSystem {

    private static final Logger logger = LoggerFactory.getLogger(WaveSystem.class);

    /**
     * Starts true and is set to false only by shutdown; it is read through isRunnable.
     */
    private final AtomicBoolean runnable = new AtomicBoolean(true);

    /**
     * Built from the ExceptionHandler passed in, already bound to this instance's actor system and
     * materializer.
     */
    private final Function2<WaveAction, Throwable, CompletionStage<Void>> exceptionHandler;
    private final AsyncActionConsumer asyncActionConsumer;
    private final AckConsumer ackConsumer;
    private final ActorSystem system;
    private final Materializer materializer;
    private final AsyncDataConsumer asyncDataConsumer;
    private final AsyncContextKeysConsumer asyncContextKeysConsumer;
    private final AsyncProbeResultConsumer asyncProbeResultConsumer;
    private final String scriptsFolder;

    public WaveSystem(
            AsyncActionConsumer asyncActionConsumer,
            AsyncDataConsumer asyncDataConsumer,
            AsyncContextKeysConsumer asyncContextKeysConsumer,
            AckConsumer ackConsumer,
            ExceptionHandler exceptionHandler,
            AsyncProbeResultConsumer asyncProbeResultConsumer, String scriptsFolder) {
        this.asyncActionConsumer = asyncActionConsumer;
        this.ackConsumer = ackConsumer;
        this.asyncDataConsumer = asyncDataConsumer;
        this.asyncContextKeysConsumer = asyncContextKeysConsumer;
        this.asyncProbeResultConsumer = asyncProbeResultConsumer;
        this.scriptsFolder = scriptsFolder;

        // The actor system and materializer are created here rather than passed in, so every
        // stream and HTTP call made through getSystem or getMaterializer shares these two. Both
        // must exist before the exception handler is bound below.
        system = ActorSystem.create();
        materializer = ActorMaterializer.create(system);

        // Partially applies the handler to the system and materializer, which leaves a function of
        // the failed action and its throwable.
        this.exceptionHandler = exceptionHandler.apply(system, materializer);
    }

    /**
     * The flag is cleared before termination is requested; the returned stage completes once the
     * actor system has fully stopped.
     */
    public CompletionStage<Terminated> shutdown() {
        runnable.set(false);
        system.terminate();
        return system.getWhenTerminated();
    }

    public ActorSystem getSystem() {
        return system;
    }

    public Materializer getMaterializer() {
        return materializer;
    }

    public boolean isRunnable() {
        return runnable.get();
    }

    public void process(Source<CrawlerMessageWithCredentials, ?> actions) {
        // Turns one message into a stage that completes with true whether computing it succeeded
        // or failed, so a single bad message does not fail the stream.
        Function<CrawlerMessageWithCredentials, CompletionStage<Boolean>> executeAction = theMessage -> {
            try {
                // Composing asynchronously on an already completed future moves the graph lookup
                // and computation off the stream thread onto the common pool. The graph is looked
                // up again for every message.
                return CompletableFuture.completedFuture(theMessage).thenComposeAsync(message -> {
                    RequestComputingGraph currentComputingGraph = PluginInterface.getCurrentComputingGraph();
                    final ObjectWrapper objectWrapper = new WaveRun(currentComputingGraph).wrapObject(message, null);
                    // In trace mode each message gets its own debugging persistency file under the
                    // scripts folder's -logs directory. The name is the timestamp to the second,
                    // then milliseconds mod 1000 padded to three digits, then a random number
                    // below 10000 padded to four; for example, 42 and 7 give -0420007. A new
                    // SimpleDateFormat is made per message because that class is not thread-safe.
                    if (PluginInterface.isTrace()) {
                        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
                        objectWrapper.setDebuggingPersistencyInterface(
                                new Persistency(
                                        new File(String.format("%s/-logs/%s-%03d%04d",
                                                scriptsFolder,
                                                dateFormat.format(Date.from(Instant.now())),
                                                System.currentTimeMillis() % 1000,
                                                ThreadLocalRandom.current().nextInt(0, 10000))
                                        ),
                                        true
                                )
                        );
                    }
                    return currentComputingGraph.compute(objectWrapper);
                }).handle((unused, throwable) -> {
                    // Failures from the graph are logged and swallowed here, and the result is
                    // true either way.
                    if (throwable != null) {
                        logger.error("unhandled exception: ", throwable);
                    }
                    return true;
                });
            }
            catch (Exception ex) {
                // Covers anything thrown while the stage itself is being built, before the
                // asynchronous part starts, and still reports true.
                logger.error("unhandled exception: ", ex);
                return CompletableFuture.completedFuture(true);
            }
        };
        // Runs at most eight messages at a time and lets them finish in any order. Sink.ignore
        // drops the true results, so the stream only paces the work. Logging under the name
        // before-map is lowered to debug for elements, completion and failure, and the call
        // returns as soon as the stream is started.
        actions
                .mapAsyncUnordered(8, executeAction::apply)
                .log("before-map")
                .withAttributes(Attributes.createLogLevels(
                        Logging.DebugLevel(),
                        Logging.DebugLevel(),
                        Logging.DebugLevel()))
                .runWith(Sink.ignore(), getMaterializer());
    }

    private WaveActionResult<? extends WaveAction> createDummyActionResult(WaveAction action) {
        return new WaveActionResult<>(action, Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), WaveActionResult.AckOrNack.NONE);
    }

    public CompletionStage<Void> sendMessage(WaveAction thisAction, Collection<WaveAction> nextActions, boolean dlq) {
        return CompletableFuture.completedFuture(null);
    }

    /**
     * Each send method passes the action, its payload and this instance to the matching consumer,
     * and returns that consumer's stage as it is.
     */
    public CompletionStage<Void> sendData(WaveAction thisAction, Collection<Artefact> data) {
        return asyncDataConsumer.apply(thisAction, data, this);
    }

    public CompletionStage<Void> sendContextKey(WaveAction thisAction, Collection<ContextKeyValue> contextKeyValue) {
        return asyncContextKeysConsumer.apply(thisAction, contextKeyValue, this);
    }

    public CompletionStage<Void> sendProbeResult(WaveAction thisAction, Collection<ProbeResultMetadataVM> results) {
        return asyncProbeResultConsumer.apply(thisAction, results, this);
    }

    public CompletionStage<Void> sendAckOrNack(WaveAction thisAction, WaveActionResult.AckOrNack ackOrNack) {
        return ackConsumer.apply(thisAction, ackOrNack, this);
    }
}
