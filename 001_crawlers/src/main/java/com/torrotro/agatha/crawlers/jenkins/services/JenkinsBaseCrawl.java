/*
 * Shared base for the Jenkins crawl steps, fixing the crawler type and requiring a Jenkins job
 * message, and giving subclasses one way to queue the follow-up task for a discovered entity.
 */
package com.torrotro.agatha.crawlers.jenkins.services;

import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.agatha.crawlers.jenkins.JenkinsCrawler;
import com.torrotro.agatha.crawlers.jenkins.models.JenkinsBaseEntity;
import com.torrotro.agatha.crawlers.jenkinscommons.messages.JenkinsJobMessage;
import com.torrotro.agatha.crawlers.shared.services.BaseCrawlService;
import com.torrotro.impact.api.BaseCrawlerMessage;

public abstract class JenkinsBaseCrawl<T extends JenkinsJobMessage, R> extends BaseCrawlService<JenkinsCrawler, T, R> {

    public JenkinsBaseCrawl(JenkinsCrawler crawler, T message, BaseCrawlerMessage dataMessage) {
        super(crawler, message, dataMessage);
    }

    /**
     * The entity builds its own next job message from the current one, and that message's simple
     * class name becomes the task type of the queued data message.
     */
    protected void sendNextMessage(JenkinsBaseEntity entity) throws CrawlerWorkException {
        try {
            JenkinsJobMessage m = entity.generateJobMessage(message);
            crawler.sendCrawlerTaskMessage(createDataMessage(m.getClass().getSimpleName(), m));
        } catch (IllegalAccessException | InstantiationException e) {
            throw new CrawlerWorkException(e);
        }
    }
}
