/*
 * Resolves Jenkins crawl work. Typed job messages go through the factory passed to the superclass.
 * A launch request is turned into a root job message that points at the crawler's configured
 * endpoint and is crawled by JenkinsJobCrawl.
 */
package com.torrotro.agatha.crawlers.jenkins.components;

import com.torrotro.agatha.crawlers.jenkins.JenkinsCrawler;
import com.torrotro.agatha.crawlers.jenkins.services.JenkinsJobCrawl;
import com.torrotro.agatha.crawlers.jenkinscommons.messages.JenkinsJobMessage;
import com.torrotro.agatha.crawlers.messages.CrawlerJobWrapper;
import com.torrotro.agatha.crawlers.shared.components.BaseCrawlResolver;
import com.torrotro.agatha.crawlers.shared.components.CrawlService;
import com.torrotro.impact.api.BaseCrawlerMessage;

public class JenkinsCrawlResolverImpl<T extends BaseCrawlerMessage<T>> extends BaseCrawlResolver<JenkinsCrawler> {

    public JenkinsCrawlResolverImpl() {
        super(new JenkinsCrawlFactory());
    }

    @Override
    protected CrawlService handleLaunchCrawlMessage(JenkinsCrawler crawler, CrawlerJobWrapper crawlerJob)
            throws IllegalAccessException, InstantiationException {
        JenkinsJobMessage message = buildJobMessage(crawler, crawlerJob.getMessage());
        return new JenkinsJobCrawl(crawler, message);
    }

    private JenkinsJobMessage buildJobMessage(JenkinsCrawler crawler, BaseCrawlerMessage crawlerMessage)
            throws InstantiationException, IllegalAccessException {
        JenkinsJobMessage msg = crawler.generateNewMessage(JenkinsJobMessage.class, crawlerMessage);
        // Base and job URL are both set to the endpoint after generation, replacing any values
        // copied from the incoming message, so the first crawl starts at the server root.
        msg.setBaseUrl(crawler.getEndpoint().toString());
        msg.setUrl(msg.getBaseUrl());

        return msg;
    }
}
