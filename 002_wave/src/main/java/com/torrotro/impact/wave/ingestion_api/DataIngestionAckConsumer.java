/*
 * Turns the ack or nack outcome of a wave action into one ackUmMessages call on the ingestion API.
 * The message is identified by its data source, network, plugin, tenant and message id. ACK and
 * NACK share one request and differ only in the nack flag, while NONE sends nothing.
 */
package com.torrotro.impact.wave.ingestion_api;

import com.torrotro.agatha.AgathaConfiguration;
import com.torrotro.agatha.crawlers.api.IngestionApiAsync;
import com.torrotro.impact.api.AckUmMessagesVM;
import com.torrotro.impact.wave.AckConsumer;
import com.torrotro.impact.wave.WaveAction;
import com.torrotro.impact.wave.WaveActionResult;
import com.torrotro.impact.wave.WaveSystem;

import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

public class DataIngestionAckConsumer extends BaseDataIngestionConsumer implements AckConsumer {

    public DataIngestionAckConsumer(IngestionApiAsync ingestionApiAsync, String pluginId) {
        super(ingestionApiAsync, pluginId);
    }

    @Override
    public CompletionStage<Void> apply(WaveAction thisAction,
                                       WaveActionResult.AckOrNack result,
                                       WaveSystem waveSystem) {
        switch (result) {
            case ACK:
            case NACK:
                // ACK and NACK fall through to this same call; the list holds exactly one id
                // because each invocation concerns only this action's message.
                return ingestionApiAsync.ackUmMessages(
                        new AckUmMessagesVM()
                                .setDataSourceId(thisAction.getDataSourceDetails().getDataSourceId())
                                .setNetworkId(AgathaConfiguration.getNetworkId())
                                .setPluginId(pluginId)
                                .setTenantId(AgathaConfiguration.getTenantId())
                                .setMessageIds(Collections.singletonList(thisAction.getMessageId()))
                                .setNack(result == WaveActionResult.AckOrNack.NACK)
                );
            // NONE means no acknowledgement is wanted, so an already-completed future lets callers
            // chain on the result without a remote call.
            case NONE:
                return CompletableFuture.completedFuture(null);
            default:
                // Guards against any enum constant not listed in the cases above.
                throw new IllegalArgumentException("Unknown value: [" + result + "]");
        }
    }
}
