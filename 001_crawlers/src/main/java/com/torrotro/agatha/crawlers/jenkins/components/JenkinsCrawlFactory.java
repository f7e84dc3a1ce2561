/*
 * Chooses and builds the crawl service for a queued Jenkins message. getInstance reads the
 * message's data key and deserializes the payload, using the crawler's ObjectMapper, into the
 * matching message class. It then hands both the typed message and the original message to the
 * service for folders, flow jobs or builds. Parsing failures and unknown keys both surface as
 * CrawlerWorkException.
 */
package com.torrotro.agatha.crawlers.jenkins.components;

import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.agatha.crawlers.jenkins.JenkinsCrawler;
import com.torrotro.agatha.crawlers.jenkins.messages.JenkinsBuildFlowJobMessage;
import com.torrotro.agatha.crawlers.jenkins.messages.JenkinsBuildJobMessage;
import com.torrotro.agatha.crawlers.jenkins.messages.JenkinsFolderJobMessage;
import com.torrotro.agatha.crawlers.jenkins.services.JenkinsBuildFlowJobCrawl;
import com.torrotro.agatha.crawlers.jenkins.services.JenkinsBuildJobCrawl;
import com.torrotro.agatha.crawlers.jenkins.services.JenkinsFolderJobCrawl;
import com.torrotro.agatha.crawlers.shared.components.BaseCrawlFactory;
import com.torrotro.agatha.crawlers.shared.components.CrawlService;
import com.torrotro.impact.api.BaseCrawlerMessage;

import java.io.IOException;

public class JenkinsCrawlFactory extends BaseCrawlFactory<JenkinsCrawler> {

    /**
     * Deserializes the payload as a build message and passes the original message alongside the
     * parsed one; the two sibling helpers follow the same pattern.
     */
    private CrawlService buildJobCrawl(JenkinsCrawler jenkinsCrawler, BaseCrawlerMessage crawlerDataMessage)
            throws IOException {
        return new JenkinsBuildJobCrawl(jenkinsCrawler, deserialize(jenkinsCrawler.getMapper(),
                crawlerDataMessage, JenkinsBuildJobMessage.class), crawlerDataMessage);
    }

    private CrawlService buildFlowJobCrawl(JenkinsCrawler jenkinsCrawler, BaseCrawlerMessage crawlerDataMessage)
            throws IOException {
        return new JenkinsBuildFlowJobCrawl(jenkinsCrawler, deserialize(
                jenkinsCrawler.getMapper(), crawlerDataMessage, JenkinsBuildFlowJobMessage.class), crawlerDataMessage);
    }

    private CrawlService folderJobCrawl(JenkinsCrawler jenkinsCrawler, BaseCrawlerMessage crawlerDataMessage)
            throws IOException {
        return new JenkinsFolderJobCrawl(jenkinsCrawler, deserialize(
                jenkinsCrawler.getMapper(), crawlerDataMessage, JenkinsFolderJobMessage.class), crawlerDataMessage);
    }

    @Override
    public CrawlService getInstance(JenkinsCrawler crawler, BaseCrawlerMessage message) throws CrawlerWorkException {
        try {
            // Keys are lowercased first, so matching ignores case: "JenkinsBuildJobMessage"
            // becomes "jenkinsbuildjobmessage" and selects buildJobCrawl, while any other key
            // falls to the default branch.
            switch (message.getDataKey().toLowerCase()) {
                case "jenkinsfolderjobmessage":
                    return folderJobCrawl(crawler, message);
                case "jenkinsbuildflowjobmessage":
                    return buildFlowJobCrawl(crawler, message);
                case "jenkinsbuildjobmessage":
                    return buildJobCrawl(crawler, message);
                default:
                    throw new CrawlerWorkException("No Crawler implementation found.");
            }
        } catch (IOException e) {
            // Deserialization errors from the helpers are wrapped so callers see a single
            // exception type.
            throw new CrawlerWorkException(e);
        }
    }
}
