/*
 * Pushes the artefacts produced by a wave action to the ingestion API with one pushUMData call per
 * artefact. PushCrawlerUMDataHelper builds each request from the action plus the artefact's data,
 * type, id and version, together with the tenant and plugin id. WaveAction.allOf merges the
 * resulting stages. An empty artefact list is logged and completes at once without contacting the
 * API.
 */
package com.torrotro.impact.wave.ingestion_api;

import com.torrotro.agatha.AgathaConfiguration;
import com.torrotro.agatha.crawlers.api.IngestionApiAsync;
import com.torrotro.impact.api.PushCrawlerUMDataHelper;
import com.torrotro.impact.wave.Artefact;
import com.torrotro.impact.wave.AsyncDataConsumer;
import com.torrotro.impact.wave.WaveAction;
import com.torrotro.impact.wave.WaveSystem;

import java.util.Collection;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataIngestionAsyncDataConsumer extends BaseDataIngestionConsumer implements AsyncDataConsumer {
    private static final Logger logger =
            LoggerFactory.getLogger(DataIngestionAsyncDataConsumer.class);

    public DataIngestionAsyncDataConsumer(IngestionApiAsync ingestionApiAsync, String pluginId) {
        super(ingestionApiAsync, pluginId);
    }

    @Override
    public CompletionStage<Void> apply(WaveAction thisAction,
                                       Collection<Artefact> result,
                                       WaveSystem waveSystem) {
        // An empty result is treated as suspicious rather than as an error: it is logged at warn
        // level with the action, and the completed future lets the pipeline carry on.
        if (result.isEmpty()) {
            logger.warn("Empty artefact list submitted by [{}]", thisAction);
            return CompletableFuture.completedFuture(null);
        }

        // Each pushUMData call starts as the stream is collected, so three artefacts produce three
        // concurrent requests, and allOf combines their stages into the single stage returned.
        return WaveAction.allOf(
                result.stream()
                        .map(
                                artefact ->
                                        ingestionApiAsync.pushUMData(
                                                PushCrawlerUMDataHelper.prepareCrawlerData(
                                                        thisAction,
                                                        artefact.getData(),
                                                        artefact.getType(),
                                                        artefact.getArtefactId(),
                                                        artefact.getVersion(),
                                                        AgathaConfiguration.getTenantId(),
                                                        pluginId
                                                )
                                        )
                        )
                        .collect(Collectors.toList())
        );
    }
}
