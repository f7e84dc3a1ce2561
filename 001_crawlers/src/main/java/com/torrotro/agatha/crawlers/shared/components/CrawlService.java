/*
 * Run once per job by BaseJenkinsCrawler, which discards the returned response.
 */
package com.torrotro.agatha.crawlers.shared.components;

import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;

/**
 * One crawl step.
 */
public interface CrawlService {
    CrawledDataWrappedResponse<?> execute() throws CrawlerWorkException;
}
