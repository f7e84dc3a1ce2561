/*
 * Lists the builds of a build-flow job and queues one follow-up message per build. processMessage
 * fetches the job JSON with a tree query limited to build name, url, timestamp and number, then
 * handleResponse filters the list and calls sendNextMessage for each remaining build. In
 * incremental mode the list is first narrowed to builds the known-artefact lookup does not report
 * as known; otherwise every listed build is sent.
 */
package com.torrotro.agatha.crawlers.jenkins.services;

import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.agatha.crawlers.jenkins.JenkinsCrawler;
import com.torrotro.agatha.crawlers.jenkins.messages.JenkinsBuildFlowJobMessage;
import com.torrotro.agatha.crawlers.jenkins.models.JenkinsBaseEntity;
import com.torrotro.agatha.crawlers.jenkins.models.JenkinsBuild;
import com.torrotro.agatha.crawlers.jenkins.models.dtos.BuildFlowResponse;
import com.torrotro.agatha.crawlers.jenkins.transform.converters.BuildConverter;
import com.torrotro.agatha.crawlers.jenkinscommons.JenkinsURLHelper;
import com.torrotro.agatha.crawlers.shared.components.CrawledDataWrappedResponse;
import com.torrotro.impact.api.BaseCrawlerMessage;
import com.torrotro.impact.api.DataSourceTypeEnum;
import com.torrotro.impact.api.KnownArtefactRequestDescriptionVM;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JenkinsBuildFlowJobCrawl extends JenkinsBaseCrawl<JenkinsBuildFlowJobMessage, BuildFlowResponse> {

    private static final Logger logger = LoggerFactory.getLogger(JenkinsBuildFlowJobCrawl.class);

    public JenkinsBuildFlowJobCrawl(JenkinsCrawler crawler, JenkinsBuildFlowJobMessage message,
                                    BaseCrawlerMessage dataMessage) {
        super(crawler, message, dataMessage);
    }

    @Override
    protected CrawledDataWrappedResponse<BuildFlowResponse> processMessage() throws CrawlerWorkException {
        logger.debug("Process JenkinsBuildFlowJobMessage for endpoint {}", message.getUrl());
        // The tree query keeps the payload to the listed fields; timestamp is among them because
        // the incremental filter builds artifact ids from it.
        CrawledDataWrappedResponse<BuildFlowResponse> response = responseFetcher
                .fetchEntity(
                        BuildFlowResponse.class,
                        JenkinsURLHelper.apiUrl(message.getUrl(), "api/json?tree=*,builds[name,url,timestamp,number]")
                );
        handleResponse(response);
        return response;
    }

    private void handleResponse(CrawledDataWrappedResponse<BuildFlowResponse> response)
            throws CrawlerWorkException {
        logger.debug("Got {} builds, under {}", response.getEntity().getBuilds().size(), response.getEntity().getName());
        List<JenkinsBuild> builds = filteredBuilds(response.getEntity().getBuilds());
        logger.debug("Filtered builds {} , under {}", builds.size(), response.getEntity().getName());
        for (JenkinsBuild build : builds) {
            sendNextMessage(build);
        }
    }

    /**
     * Returns the input list unchanged unless the message metadata marks the crawl as incremental.
     */
    private List<JenkinsBuild> filteredBuilds(List<JenkinsBuild> builds) throws CrawlerWorkException {
        if (message.getMetadata().isIncremental()) {
            builds = filterOnlyUnknownBuilds(builds);
        }

        return builds;
    }

    /**
     * Filters out the builds that are already known, returns the list of unknown builds.
     */
    private List<JenkinsBuild> filterOnlyUnknownBuilds(List<JenkinsBuild> builds) throws CrawlerWorkException {
        // Each build gets the message's base URL and is validated before its id is read for the
        // lookup.
        for (JenkinsBuild build : builds) {
            build.setBaseUrl(message.getBaseUrl());
            build.validateUrl();
        }

        logger.debug("[Incremental Mode] Asking dedupe data for the following build IDs for filtering: {}",
                builds.stream().map(JenkinsBaseEntity::getId).collect(Collectors.toList()));
        // One batch query covers all builds, each asked at version "0"; only entries whose value
        // is true count as known.
        Set<String> knownBuilds = crawler.getKnownArtefacts(
                builds.stream()
                        .map(r -> new KnownArtefactRequestDescriptionVM()
                                .setArtefactId(BuildConverter.artifactId(r.getId(), r.getTimestamp())).setVersion("0"))
                        .collect(Collectors.toList()),
                message.getDataSourceDetails().getDataSourceId(), DataSourceTypeEnum.BUILD
        ).entrySet().stream().filter(Map.Entry::getValue).map(Map.Entry::getKey).collect(Collectors.toSet());
        logger.info("[Incremental Mode] Found {} known artifacts out of {} builds", knownBuilds.size(), builds.size());
        // Builds missing from the answer map are kept too. Example: builds A, B, C with reply {A:
        // true, B: false} give known {A}, so B and C are returned and sent.
        return builds.stream()
                .filter(r -> !knownBuilds.contains(BuildConverter.artifactId(r.getId(), r.getTimestamp())))
                .collect(Collectors.toList());
    }
}
