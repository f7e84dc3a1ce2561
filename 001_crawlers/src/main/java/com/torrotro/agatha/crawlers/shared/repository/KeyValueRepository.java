/*
 * Implementations store one wrapped record per save call and report a failure as
 * CrawlerWorkException.
 */
package com.torrotro.agatha.crawlers.shared.repository;

import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.agatha.crawlers.shared.transform.UMWrappedEntity;

/**
 * Stores records under their id.
 */
public interface KeyValueRepository<T> {
    void save(UMWrappedEntity<T> entity) throws CrawlerWorkException;
}
