/*
 * Reports the outcome of a probe action to the ingestion API as one pushProbeUmStatus request,
 * carrying the action's probe id and data source id, the probe result metadata, and the plugin and
 * tenant ids.
 */
package com.torrotro.impact.wave.ingestion_api;

import com.torrotro.agatha.AgathaConfiguration;
import com.torrotro.agatha.crawlers.api.IngestionApiAsync;
import com.torrotro.impact.api.CrawlerProbeResultVM;
import com.torrotro.impact.api.ProbeResultMetadataVM;
import com.torrotro.impact.api.PushProbeUMStatusRequestVM;
import com.torrotro.impact.wave.AsyncProbeResultConsumer;
import com.torrotro.impact.wave.WaveAction;
import com.torrotro.impact.wave.WaveSystem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.CompletionStage;

public class DataIngestionAsyncProbeResultConsumer extends BaseDataIngestionConsumer implements AsyncProbeResultConsumer {
    public DataIngestionAsyncProbeResultConsumer(IngestionApiAsync ingestionApiAsync, String pluginId) {
        super(ingestionApiAsync, pluginId);
    }

    @Override
    public CompletionStage<Void> apply(WaveAction thisAction,
                                       Collection<ProbeResultMetadataVM> probeResults,
                                       WaveSystem waveSystem) {
        // The results are copied into a new ArrayList, so the request holds its own list whatever
        // collection type the caller passed.
        PushProbeUMStatusRequestVM pushProbeUMStatusRequestVM = new PushProbeUMStatusRequestVM()
                .setProbeId(thisAction.getProbeId())
                .setDataSourceId(thisAction.getDataSourceDetails().getDataSourceId())
                .setProbeStatus(new CrawlerProbeResultVM().setResults(new ArrayList<>(probeResults)));
        // Plugin and tenant ids are set in a separate statement after construction, and both are
        // in place before the request is sent on the next line.
        pushProbeUMStatusRequestVM.setPluginId(pluginId).setTenantId(AgathaConfiguration.getTenantId());
        return ingestionApiAsync.pushProbeUmStatus(pushProbeUMStatusRequestVM);
    }
}
