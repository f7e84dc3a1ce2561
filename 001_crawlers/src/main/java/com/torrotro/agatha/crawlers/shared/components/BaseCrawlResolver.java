package com.torrotro.agatha.crawlers.shared.components;

import com.torrotro.agatha.crawlers.messages.CrawlerJobWrapper;

/**
 * A launch message starts a crawl; any other message goes to the factory, which picks the service
 * by its data key.
 */
public abstract class BaseCrawlResolver<C> implements CrawlResolver<C> {

    private final BaseCrawlFactory<C> factory;

    protected BaseCrawlResolver(BaseCrawlFactory<C> factory) {
        this.factory = factory;
    }

    @Override
    public CrawlService resolve(C crawler, CrawlerJobWrapper crawlerJob) throws Exception {
        // Checked first, so a launch message never reaches the factory, whatever its data key.
        if (crawlerJob.getMessage().isLaunch()) {
            return handleLaunchCrawlMessage(crawler, crawlerJob);
        }
        // The factory's exceptions, like any here, fail the job through crawlItem rather than
        // stopping the loop.
        return factory.getInstance(crawler, crawlerJob.getMessage());
    }

    protected abstract CrawlService handleLaunchCrawlMessage(C crawler, CrawlerJobWrapper crawlerJob)
            throws IllegalAccessException, InstantiationException;
}
