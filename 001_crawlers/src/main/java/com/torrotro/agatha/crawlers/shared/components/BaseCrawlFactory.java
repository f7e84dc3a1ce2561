package com.torrotro.agatha.crawlers.shared.components;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.impact.api.BaseCrawlerMessage;

import java.io.IOException;

/**
 * Maps a message to the crawl service for its data key.
 */
public abstract class BaseCrawlFactory<C> {

    /**
     * Gets the crawler that runs the job, so the service can reach its mapper and ingestion API.
     */
    public abstract CrawlService getInstance(C crawler, BaseCrawlerMessage message) throws CrawlerWorkException;

    /**
     * Converts the message, with all its properties, into the message class its data key names.
     */
    protected <V> V deserialize(ObjectMapper mapper, BaseCrawlerMessage message, Class<V> klass) throws IOException {
        // Goes through a JSON tree. Fields the target class lacks are dropped only because the
        // mapper ignores unknown properties.
        return mapper.treeToValue(mapper.valueToTree(message), klass);
    }
}
