package com.torrotro.agatha.crawlers.shared.components;

import com.torrotro.agatha.crawlers.messages.CrawlerJobWrapper;

/**
 * Chooses the crawl service that handles a job.
 */
public interface CrawlResolver<C> {
    /**
     * Anything thrown here fails the job, not the crawler loop.
     */
    CrawlService resolve(C crawler, CrawlerJobWrapper crawlerJob) throws Exception;
}
