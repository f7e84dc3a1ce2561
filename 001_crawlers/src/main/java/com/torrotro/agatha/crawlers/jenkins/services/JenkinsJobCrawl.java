/*
 * Entry step of a Jenkins crawl: it fetches nothing and only turns the incoming job message into a
 * JenkinsFolderJobMessage and queues it, so the crawl continues at the folder step.
 */
package com.torrotro.agatha.crawlers.jenkins.services;

import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.agatha.crawlers.jenkins.JenkinsCrawler;
import com.torrotro.agatha.crawlers.jenkins.messages.JenkinsFolderJobMessage;
import com.torrotro.agatha.crawlers.jenkinscommons.messages.JenkinsJobMessage;
import com.torrotro.agatha.crawlers.shared.components.CrawledDataWrappedResponse;
import com.torrotro.impact.api.BaseCrawlerMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JenkinsJobCrawl extends JenkinsBaseCrawl<JenkinsJobMessage, Void> {

    private static final Logger logger = LoggerFactory.getLogger(JenkinsJobCrawl.class);

    /**
     * Passes null as the data message, so this step carries none into the base class.
     */
    public JenkinsJobCrawl(JenkinsCrawler crawler, JenkinsJobMessage message) {
        super(crawler, message, null);
    }

    @Override
    protected CrawledDataWrappedResponse<Void> processMessage() throws CrawlerWorkException {
        try {
            logger.debug("Process JenkinsJobMessage for endpoint {}", message.getBaseUrl());
            crawler.sendCrawlerTaskMessage(createDataMessage(JenkinsFolderJobMessage.class.getSimpleName(),
                    crawler.generateNewMessage(JenkinsFolderJobMessage.class, message)));
        } catch (IllegalAccessException | InstantiationException e) {
            throw new CrawlerWorkException(e);
        }
        // An empty response is returned because this step produces no crawled data itself.
        return CrawledDataWrappedResponse.emptyResponse();
    }

}
