/*
 * Crawls a single Jenkins build and stores it. processMessage fetches the build's api/json as raw
 * content, and handleResponse parses it with the crawler's mapper and the message base URL; builds
 * still running are skipped without saving. Finished builds get a reader over the consoleText
 * endpoint attached, are converted to a BuildUM and saved through a BuildRepository tied to this
 * crawler and data message. No follow-up messages are sent, and the returned response is typed
 * Void.
 */
package com.torrotro.agatha.crawlers.jenkins.services;

import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.agatha.crawlers.jenkins.JenkinsCrawler;
import com.torrotro.agatha.crawlers.jenkins.components.JenkinsConstants;
import com.torrotro.agatha.crawlers.jenkins.messages.JenkinsBuildJobMessage;
import com.torrotro.agatha.crawlers.jenkins.models.JenkinsBuild;
import com.torrotro.agatha.crawlers.jenkins.models.ParsedJenkinsBuild;
import com.torrotro.agatha.crawlers.jenkins.transform.converters.BuildConverter;
import com.torrotro.agatha.crawlers.jenkinscommons.JenkinsURLHelper;
import com.torrotro.agatha.crawlers.jenkinscommons.repository.BuildRepository;
import com.torrotro.agatha.crawlers.jenkinscommons.transform.models.BuildUM;
import com.torrotro.agatha.crawlers.shared.components.CrawledDataWrappedResponse;
import com.torrotro.agatha.crawlers.shared.repository.KeyValueRepository;
import com.torrotro.agatha.crawlers.shared.transform.UMConverter;
import com.torrotro.agatha.crawlers.shared.transform.UMWrappedEntity;
import com.torrotro.impact.api.BaseCrawlerMessage;

import java.io.IOException;
import java.io.Reader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JenkinsBuildJobCrawl extends JenkinsBaseCrawl<JenkinsBuildJobMessage, Void> {

    private static final Logger logger = LoggerFactory.getLogger(JenkinsBuildJobCrawl.class);
    /**
     * Converter stamped with the Jenkins plugin id and version and the build type and its version;
     * a new one is created for each crawl instance.
     */
    private final UMConverter<BuildUM, ParsedJenkinsBuild> converter =
            new BuildConverter(JenkinsConstants.PLUGIN_ID, JenkinsConstants.PLUGIN_VERSION,
                    JenkinsConstants.BUILD_TYPE, JenkinsConstants.BUILD_TYPE_VERSION);
    /**
     * Built in the constructor from the same crawler and data message this crawl was given.
     */
    private final KeyValueRepository<BuildUM> repository;

    public JenkinsBuildJobCrawl(JenkinsCrawler crawler, JenkinsBuildJobMessage message,
                                BaseCrawlerMessage dataMessage) {
        super(crawler, message, dataMessage);
        repository = new BuildRepository(crawler, dataMessage);
    }

    @Override
    protected CrawledDataWrappedResponse<Void> processMessage() throws CrawlerWorkException {
        logger.debug("Process JenkinsBuildJobMessage for endpoint {}", message.getUrl());
        CrawledDataWrappedResponse<Void> response = responseFetcher
                .fetchContent(JenkinsURLHelper.apiUrl(message.getUrl(), "api/json"));
        // IOException from handleResponse is rewrapped so processMessage throws only
        // CrawlerWorkException.
        try {
            handleResponse(response);
        } catch (IOException e) {
            throw new CrawlerWorkException(e);
        }
        return response;

    }


    private void handleResponse(CrawledDataWrappedResponse response) throws IOException, CrawlerWorkException {
        ParsedJenkinsBuild parsedJenkinsBuild = new ParsedJenkinsBuild(crawler.getMapper(), response.getContent(), message.getBaseUrl());
        JenkinsBuild build = parsedJenkinsBuild.getParsedData();
        // An in-progress build is left unsaved, so this call stores no partial result for it.
        if (build.isBuilding()) {
            logger.debug("Ignoring the build [{}] since it is still building", build.getName());
        } else {
            // Enrichment runs first so the console output is already set on the object the
            // converter receives.
            enrichBuild(parsedJenkinsBuild);
            saveBuild(parsedJenkinsBuild);
        }
    }

    private void enrichBuild(ParsedJenkinsBuild parsedJenkinsBuild) throws CrawlerWorkException {
        JenkinsBuild build = parsedJenkinsBuild.getParsedData();
        parsedJenkinsBuild.setConsoleOutput(getConsoleOutput(build));
    }

    private void saveBuild(ParsedJenkinsBuild parsedJenkinsBuild) throws CrawlerWorkException {
        UMWrappedEntity<BuildUM> umWrappedEntity = converter.convert(parsedJenkinsBuild);
        repository.save(umWrappedEntity);
    }

    /**
     * Returns a stream over the build's consoleText endpoint rather than reading the whole log
     * into memory here.
     */
    private Reader getConsoleOutput(JenkinsBuild build) throws CrawlerWorkException {
        logger.debug("Extracting console output for workflow build [{}]", build.getId());
        return responseFetcher.responseAsStream(JenkinsURLHelper.apiUrl(message.getUrl(), "consoleText"));
    }
}
