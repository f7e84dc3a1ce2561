/*
 * Builds the Akka Streams source of crawler messages that feeds the application layer.
 * IngestionServiceHelper supplies a poller configured with the probe and launch action classes,
 * the plugin id and the exception handler. WaveActionGraphStage wraps that poller as a source, and
 * the empty placeholder actions it emits are dropped.
 */
package com.torrotro.impact.wave.ingestion_api;

import akka.NotUsed;
import akka.stream.javadsl.Source;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.torrotro.impact.api.CrawlerMessageWithCredentials;
import com.torrotro.impact.wave.EmptyAction;
import com.torrotro.impact.wave.ExceptionHandler;
import com.torrotro.impact.wave.WaveAction;
import com.torrotro.impact.wave.WaveActionGraphStage;
import com.torrotro.impact.wave.WaveSystem;
import com.torrotro.impact.wave.example.IngestionServiceHelper;

public class DataIngestionActionsSourceProvider {

    public Source<CrawlerMessageWithCredentials, NotUsed> getActionSource(
            ExceptionHandler exceptionHandler,
            WaveSystem waveSystem,
            Class<? extends WaveAction> probeAction,
            Class<? extends WaveAction> launchAction,
            String pluginId
    ) {

        // A fresh ObjectMapper is created on every call and handed only to the poller.
        ObjectMapper objectMapper = new ObjectMapper();
        return Source
                .fromGraph(new WaveActionGraphStage(IngestionServiceHelper.getPoller(
                        waveSystem,
                        objectMapper,
                        exceptionHandler,
                        probeAction,
                        launchAction,
                        pluginId)
                ))
                .filter(message -> !(message instanceof EmptyAction));
        // filter out Empty actions before they are sent to the application layer
    }
}
