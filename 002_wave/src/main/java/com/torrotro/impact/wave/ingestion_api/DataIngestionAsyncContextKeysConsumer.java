/*
 * Stores context key/value pairs for a wave action by issuing one sendContextKeyValues request per
 * pair. Each request is tagged with the action's data source id, the plugin id and the tenant id.
 * WaveAction.allOf combines the returned stages into one stage for the caller.
 */
package com.torrotro.impact.wave.ingestion_api;

import com.torrotro.agatha.AgathaConfiguration;
import com.torrotro.agatha.crawlers.api.IngestionApiAsync;
import com.torrotro.impact.api.SetContextKeyRequest;
import com.torrotro.impact.wave.AsyncContextKeysConsumer;
import com.torrotro.impact.wave.ContextKeyValue;
import com.torrotro.impact.wave.WaveAction;
import com.torrotro.impact.wave.WaveSystem;

import java.util.Collection;
import java.util.concurrent.CompletionStage;
import java.util.stream.Collectors;

public class DataIngestionAsyncContextKeysConsumer extends BaseDataIngestionConsumer implements AsyncContextKeysConsumer {

    public DataIngestionAsyncContextKeysConsumer(IngestionApiAsync ingestionApiAsync,
                                                 String pluginId) {
        super(ingestionApiAsync, pluginId);
    }

    @Override
    public CompletionStage<Void> apply(WaveAction thisAction,
                                       Collection<ContextKeyValue> contextKeyValues,
                                       WaveSystem waveSystem) {
        // Each request starts while the stream is collected, so with two pairs both requests are
        // in flight before allOf combines them. Unlike the data consumer, an empty collection gets
        // no special case and is passed to allOf as an empty list.
        return WaveAction.allOf(
                contextKeyValues.stream()
                        .map(
                                contextKeyValue ->
                                        ingestionApiAsync.sendContextKeyValues(
                                                new SetContextKeyRequest()
                                                        .setDataSourceId(thisAction.getDataSourceDetails().getDataSourceId())
                                                        .setKey(contextKeyValue.getKey())
                                                        .setPluginId(pluginId)
                                                        .setTenantId(AgathaConfiguration.getTenantId())
                                                        .setValue(contextKeyValue.getValue())
                                        )
                        )
                        .collect(Collectors.toList())
        );
    }
}
