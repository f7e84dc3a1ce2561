/*
 * Holds the async ingestion client and plugin id that the ingestion consumer subclasses put into
 * their requests; it has no behaviour of its own.
 */
package com.torrotro.impact.wave.ingestion_api;

import com.torrotro.agatha.crawlers.api.IngestionApiAsync;

public class BaseDataIngestionConsumer {

    protected final IngestionApiAsync ingestionApiAsync;
    protected final String pluginId;

    public BaseDataIngestionConsumer(IngestionApiAsync ingestionApiAsync, String pluginId) {
        this.ingestionApiAsync = ingestionApiAsync;
        this.pluginId = pluginId;
    }
}
