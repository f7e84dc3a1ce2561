/*
 * Forwards the follow-up actions produced by one crawler action to the ingestion API as a single
 * pushUMMessage request. Each next action's inner message is tagged with its class's canonical
 * name as the data key. The batch is sent under the current action's data source id, together with
 * network, plugin, tenant and the dlq flag.
 */
package com.torrotro.impact.wave.ingestion_api;

import com.torrotro.agatha.AgathaConfiguration;
import com.torrotro.agatha.crawlers.api.IngestionApiAsync;
import com.torrotro.impact.api.CrawlerMessageWithCredentials;
import com.torrotro.impact.api.PushCrawlerUMMessagesRequestVM;
import com.torrotro.impact.wave.AsyncActionConsumer;
import com.torrotro.impact.wave.WaveSystem;

import java.util.Collection;
import java.util.concurrent.CompletionStage;
import java.util.stream.Collectors;

public class DataIngestionAsyncActionConsumer extends BaseDataIngestionConsumer implements AsyncActionConsumer {

    public DataIngestionAsyncActionConsumer(IngestionApiAsync ingestionApiAsync, String pluginId) {
        super(ingestionApiAsync, pluginId);
    }

    @Override
    public CompletionStage<Void> apply(CrawlerMessageWithCredentials thisAction,
                                       Collection<CrawlerMessageWithCredentials> nextActions, WaveSystem waveSystem, Boolean dlq) {
        // nextActions becomes the message list, while thisAction supplies only the data source id;
        // an empty nextActions still sends a request with an empty list.
        return ingestionApiAsync.pushUMMessage(
                new PushCrawlerUMMessagesRequestVM()
                        .setMessages(nextActions
                                .stream()
                                .map(m -> {
                                    // The class name becomes the data key, e.g. a top-level class
                                    // com.x.FooAction gives "com.x.FooAction"; anonymous and local
                                    // classes have no canonical name, hence the null check.
                                    String dataKey = m.getClass().getCanonicalName();
                                    if (dataKey == null) {
                                        // Throwing inside the map aborts building the whole
                                        // request, so one class without a canonical name stops the
                                        // entire batch from being sent.
                                        throw new IllegalArgumentException("Class [" + m.getClass().getName() + "] " +
                                                "does not have canonical name");
                                    }
                                    // The key is written onto the message before that message is
                                    // collected into the request list.
                                    m.getMessage().setDataKey(dataKey);
                                    return m.getMessage();
                                })
                                .collect(Collectors.toList()))
                        .setDataSourceId(thisAction.getMessage().getDataSourceDetails().getDataSourceId())
                        .setNetworkId(AgathaConfiguration.getNetworkId())
                        .setPluginId(pluginId)
                        .setDlq(dlq)
                        .setTenantId(AgathaConfiguration.getTenantId())
        );
    }
}
