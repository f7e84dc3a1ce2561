package com.torrotro.agatha.crawlers.shared.services;

import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.agatha.crawlers.jenkinscommons.BaseJenkinsCrawler;
import com.torrotro.agatha.crawlers.shared.components.CrawlService;
import com.torrotro.agatha.crawlers.shared.components.CrawledDataWrappedResponse;
import com.torrotro.agatha.crawlers.shared.components.ResponseFetcher;
import com.torrotro.impact.api.BaseCrawlerMessage;

/**
 * A crawl step run by crawler C on message T, fetching responses of type R.
 */
public abstract class BaseCrawlService<C extends BaseJenkinsCrawler, T extends BaseCrawlerMessage, R>
        implements CrawlService {

    protected final C crawler;
    protected final T message;
    /**
     * The message records are tied to. It can differ from the message being handled.
     */
    protected final BaseCrawlerMessage dataMessage;
    protected final ResponseFetcher responseFetcher;

    protected BaseCrawlService(C crawler, T message, BaseCrawlerMessage dataMessage) {
        this.crawler = crawler;
        this.message = message;
        this.dataMessage = dataMessage;
        // Each service gets its own fetcher on the crawler's mapper, so Jenkins answers with
        // unknown fields still parse.
        this.responseFetcher = new ResponseFetcher(crawler.getMapper());
    }

    @Override
    public CrawledDataWrappedResponse<R> execute() throws CrawlerWorkException {
        return processMessage();
    }

    /**
     * Tags the message with the data key that picks the service for it when it comes back.
     */
    protected BaseCrawlerMessage createDataMessage(String dataKey, BaseCrawlerMessage message) {
        // The data key chosen here is what routes the message to a service when it comes back.
        return message.setDataKey(dataKey);
    }

    protected abstract CrawledDataWrappedResponse<R> processMessage() throws CrawlerWorkException;
}
