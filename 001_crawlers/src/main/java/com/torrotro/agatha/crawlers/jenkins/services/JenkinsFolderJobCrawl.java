/*
 * Expands a Jenkins folder into its child jobs: it fetches the folder JSON, limited by a tree
 * query to the folder name and each job's name and url, then queues one follow-up message per
 * child through sendNextMessage, with each child entity deciding its own message type.
 */
package com.torrotro.agatha.crawlers.jenkins.services;

import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.agatha.crawlers.jenkins.JenkinsCrawler;
import com.torrotro.agatha.crawlers.jenkins.messages.JenkinsFolderJobMessage;
import com.torrotro.agatha.crawlers.jenkins.models.JenkinsBaseEntity;
import com.torrotro.agatha.crawlers.jenkins.models.dtos.FolderResponse;
import com.torrotro.agatha.crawlers.jenkinscommons.JenkinsURLHelper;
import com.torrotro.agatha.crawlers.shared.components.CrawledDataWrappedResponse;
import com.torrotro.impact.api.BaseCrawlerMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JenkinsFolderJobCrawl extends JenkinsBaseCrawl<JenkinsFolderJobMessage, FolderResponse> {

    private static final Logger logger = LoggerFactory.getLogger(JenkinsJobCrawl.class);

    public JenkinsFolderJobCrawl(JenkinsCrawler crawler, JenkinsFolderJobMessage message, BaseCrawlerMessage dataMessage) {
        super(crawler, message, dataMessage);
    }

    @Override
    protected CrawledDataWrappedResponse<FolderResponse> processMessage() throws CrawlerWorkException {
        logger.debug("Process JenkinsFolderJobMessage for endpoint {}", message.getUrl());
        CrawledDataWrappedResponse<FolderResponse> response = responseFetcher
                .fetchEntity(
                        FolderResponse.class,
                        JenkinsURLHelper.apiUrl(message.getUrl(), "api/json?tree=name,jobs[name,url]")
                );
        handleResponse(response);
        return response;
    }

    /**
     * An empty job list queues nothing. Jobs are sent in listed order, and a failure on one stops
     * the loop, leaving later children unsent.
     */
    private void handleResponse(CrawledDataWrappedResponse<FolderResponse> response) throws CrawlerWorkException {
        for (JenkinsBaseEntity job : response.getEntity().getJobs()) {
            sendNextMessage(job);
        }
    }
}
