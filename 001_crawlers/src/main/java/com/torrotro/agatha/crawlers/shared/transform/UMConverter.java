package com.torrotro.agatha.crawlers.shared.transform;

import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;

/**
 * Converts a crawled entity E into a record U.
 */
public interface UMConverter<U, E> {
    /**
     * Throw to fail the step on input that cannot be converted.
     */
    UMWrappedEntity<U> convert(E entity) throws CrawlerWorkException;
}
