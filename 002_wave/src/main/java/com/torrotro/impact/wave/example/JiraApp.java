/*
 * Wires a WaveSystem to test and no-op consumers and runs it locally. Data and context keys are
 * dropped, exceptions are printed, and acks, actions and probe results go to test consumers. It
 * starts the scripting sandbox on the configured scripts folder and builds the crawler message
 * source from DataIngestionActionsSourceProvider. It hands that source to process, and then the
 * main thread waits on itself.
 */
package com.torrotro.impact.wave.example;

import akka.NotUsed;
import akka.stream.javadsl.Source;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.torrotro.agatha.AgathaConfiguration;
import com.torrotro.agatha.crawlers.api.IngestionApiRestImpl;
import com.torrotro.impact.api.CrawlerMessageWithCredentials;
import com.torrotro.impact.wave.AckConsumer;
import com.torrotro.impact.wave.AsyncAction;
import com.torrotro.impact.wave.AsyncContextKeysConsumer;
import com.torrotro.impact.wave.AsyncDataConsumer;
import com.torrotro.impact.wave.AsyncProbeResultConsumer;
import com.torrotro.impact.wave.EmptyAction;
import com.torrotro.impact.wave.ExceptionHandler;
import com.torrotro.impact.wave.WaveSystem;
import com.torrotro.impact.wave.ingestion_api.DataIngestionActionsSourceProvider;
import com.torrotro.impact.wave.scripting.Sandbox;
import com.torrotro.impact.wave.test.TestAckConsumer;
import com.torrotro.impact.wave.test.TestAsyncActionConsumer;
import com.torrotro.impact.wave.test.TestAsyncProbeResultConsumer;

import java.io.File;
import java.util.Deque;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedDeque;

public class JiraApp {

    private static final String PLUGIN_ID = "JiraPlugin";

    public static void main(String[] args) throws InterruptedException {

        // A thread-safe deque, given to the test action consumer at construction and read from its
        // head by the poller below.
        Deque<CrawlerMessageWithCredentials> deque = new ConcurrentLinkedDeque<>();

        AckConsumer ackConsumer = new TestAckConsumer();

        // Prints and swallows every failure and returns a completed stage, so callers that compose
        // on it carry on.
        ExceptionHandler exceptionHandler = (as, mat, action, throwable) -> {
            System.out.println("I caught an exception");
            throwable.printStackTrace();
            return CompletableFuture.completedFuture(null);
        };
        TestAsyncActionConsumer asyncActionConsumer = new TestAsyncActionConsumer(deque);
        AsyncDataConsumer asyncDataConsumer = (action, data, waveSystem) -> CompletableFuture.completedFuture(null);
        AsyncContextKeysConsumer asyncContextKeysConsumer = (action, contextKeyValues, waveSystem) -> CompletableFuture.completedFuture(null);
        AsyncProbeResultConsumer asyncProbeResultConsumer = new TestAsyncProbeResultConsumer();
        WaveSystem system = new WaveSystem(asyncActionConsumer, asyncDataConsumer, asyncContextKeysConsumer, ackConsumer, exceptionHandler, asyncProbeResultConsumer, AgathaConfiguration.pluginScriptsFolder());
        ObjectMapper objectMapper = new ObjectMapper();
        // The sandbox is started after the WaveSystem is built because it takes the system as an
        // argument.
        new Sandbox(new File(AgathaConfiguration.pluginScriptsFolder()), objectMapper, system, new IngestionApiRestImpl(objectMapper)).start();

        // Create consumer of deque
        AsyncAction dequePoller = asyncCbk -> {
            // Hands over the next queued message, or an EmptyAction when the deque is empty.
            if (!deque.isEmpty()) {
                asyncCbk.invoke(deque.poll());
            }
            else {
                asyncCbk.invoke(new EmptyAction());
            }
        };

        // Start
        DataIngestionActionsSourceProvider sourceProvider = new DataIngestionActionsSourceProvider();
        // The source is built with the probe class, the launch class and the plugin id. process
        // then starts consuming it without blocking.
        Source<CrawlerMessageWithCredentials, NotUsed> actionsSource = sourceProvider.getActionSource(
                exceptionHandler,
                system,
                JiraProbeAction.class,
                StartWaveAction.class,
                PLUGIN_ID
        );


        system.process(actionsSource);

        // A thread joining itself waits indefinitely, which keeps main alive while the stream runs
        // on the actor system's threads.
        Thread.currentThread().join();
        System.exit(0);

        system.shutdown().whenComplete((v, ex) -> System.exit(0));
    }
}
