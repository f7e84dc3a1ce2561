/*
 * Turns a parsed Jenkins build into a BuildUM and wraps it, with this converter's plugin and type
 * values, as a BUILD data-source entity at version "0". convert fills the top-level fields first,
 * then the Other section (raw data and relations), then the URL path. The id set in the first step
 * is reused later for the relation ids and for the wrapper's id. Upstream relations come from a
 * cause in the raw "actions" list that names an upstream build or project.
 */
package com.torrotro.agatha.crawlers.jenkins.transform.converters;

import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.agatha.crawlers.jenkins.models.JenkinsBuild;
import com.torrotro.agatha.crawlers.jenkins.models.ParsedJenkinsBuild;
import com.torrotro.agatha.crawlers.jenkinscommons.JenkinsURLHelper;
import com.torrotro.agatha.crawlers.jenkinscommons.transform.models.BuildUM;
import com.torrotro.agatha.crawlers.shared.transform.UMConverter;
import com.torrotro.agatha.crawlers.shared.transform.UMWrappedEntity;
import com.torrotro.impact.api.DataSourceTypeEnum;
import lombok.AllArgsConstructor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Converts a parsed Jenkins build into a Build UM entity.
 */
@AllArgsConstructor
public class BuildConverter implements UMConverter<BuildUM, ParsedJenkinsBuild> {
    /**
     * Passed unchanged into every wrapped entity this converter produces.
     */
    private final String pluginId, pluginVersion, type, typeVersion;

    @Override
    public UMWrappedEntity<BuildUM> convert(ParsedJenkinsBuild entity) throws CrawlerWorkException {
        BuildUM build = new BuildUM();

        // Must run first: populateRelations reads build.getId() to derive buildId and jobId, and
        // wrappedEntity takes its id from the same field, so a later call would leave both without
        // an id.
        populateTopLevelFields(build, entity);
        populateOther(build, entity);
        populateURLParts(build, entity);

        return wrappedEntity(entity, build);
    }

    private void populateURLParts(BuildUM build, ParsedJenkinsBuild entity) throws CrawlerWorkException {
        JenkinsBuild jenkinsBuild = entity.getParsedData();
        Map<String, String> urlParts = new HashMap<>();
        urlParts.put("path", extractJobPath(jenkinsBuild.getUrl(), jenkinsBuild.getBaseUrl()));
        build.setUrlParts(urlParts);
    }

    private String extractJobPath(String url, String baseUrl) throws CrawlerWorkException {
        // replaceAll treats baseUrl as a regular expression, so regex characters in it, such as
        // '.', match more than their literal text; every match is stripped from the job URL,
        // leaving the path.
        return JenkinsURLHelper.jobUrl(url, baseUrl).replaceAll(baseUrl, "");
    }

    private UMWrappedEntity<BuildUM> wrappedEntity(ParsedJenkinsBuild entity, BuildUM um) {
        return new UMWrappedEntity<>(pluginId, pluginVersion, type, typeVersion, um, DataSourceTypeEnum.BUILD)
                .setId(um.getId())
                .setVersion("0")
                .wrap();
    }

    /**
     * Joins the build id and start timestamp with a dash, e.g. ("folder/job/12", 1700) gives
     * "folder/job/12-1700".
     */
    public static String artifactId(String id, long timestamp) {
        return String.format("%s-%s", id, timestamp);
    }

    private void populateOther(BuildUM build, ParsedJenkinsBuild entity) {
        BuildUM.Other other = new BuildUM.Other();
        // Other is attached before the two calls below because both read it back through
        // build.getOther().
        build.setOther(other);
        populateRaw(build, entity);
        populateRelations(build, entity);
    }

    private void populateRaw(BuildUM build, ParsedJenkinsBuild entity) {
        BuildUM.Other other = build.getOther();
        Map<String, Object> raw = new HashMap<>();
        raw.put("consoleOutput", entity.getConsoleOutput());
        raw.put("buildData", entity.getRawData());
        other.setRaw(raw);
    }

    private void populateRelations(BuildUM build, ParsedJenkinsBuild entity) {
        // A null raw map, or an "actions" value that is not a list, yields an empty map. Otherwise
        // each action Map's "causes" list is flattened, and one cause carrying upstreamBuild or
        // upstreamProject is turned into relations.
        Map<String, String> relation =
                Optional.ofNullable(entity.getRawData())
                        .map(raw -> raw.get("actions"))
                        .filter(actions -> actions instanceof List)
                        .map(actions -> ((List<Object>) actions).stream()
                                .filter(action -> action instanceof Map)
                                .map(action -> (Map<Object, Object>) action)
                                .map(action -> action.get("causes"))
                                .filter(Objects::nonNull)
                                .filter(causes -> causes instanceof List)
                                .flatMap(causes -> ((List<Object>) causes).stream())
                                .map(cause -> (Map<Object, Object>) cause)
                                .filter(cause -> cause.get("upstreamBuild") != null || cause.get("upstreamProject") != null)
                                .findAny()
                                .map(this::upstreamRelations)
                                .orElse(new HashMap<>())
                        ).orElse(new HashMap<>());

        String fullBuildId = build.getId();
        if (fullBuildId != null) {
            // Strips the trailing timestamp, then the build number: "folder/job/12-1700" gives
            // buildId "folder/job/12" and jobId "folder/job".
            String buildId = fullBuildId.replaceAll("-\\d+$", "");
            relation.put("buildId", buildId);
            relation.put("jobId", buildId.replaceAll("\\/\\d+$", ""));
        }

        build.getOther().setRelations(relation);
    }

    private Map<String, String> upstreamRelations(Map<Object, Object> map) {
        Map<String, String> relation = new HashMap<>();

        String jobId = (map.get("upstreamProject") != null) ? map.get("upstreamProject").toString() : "";
        // Joins project and build number with a slash, e.g. "up" and 7 give "up/7"; an absent part
        // becomes an empty string, as in "/7".
        String buildId = String.format("%s/%s", jobId, (map.get("upstreamBuild") != null) ? map.get("upstreamBuild").toString() : "");
        if (!buildId.isEmpty()) {
            relation.put("upstreamBuild", buildId);
        }

        return relation;
    }

    private void populateTopLevelFields(BuildUM build, ParsedJenkinsBuild entity) {
        JenkinsBuild jenkinsBuild = entity.getParsedData();
        build.setId(artifactId(jenkinsBuild.getId(), jenkinsBuild.getTimestamp()));
        build.setTitle(jenkinsBuild.getName());
        build.setBuildType(jenkinsBuild.getType());
        build.setStartMs(jenkinsBuild.getTimestamp());
        // Finish time is start plus the duration parsed from its string form, e.g. 1000 + 250 =
        // 1250; a missing duration turns into "null" and makes the parse throw.
        build.setFinishMs(jenkinsBuild.getTimestamp() + Long.parseLong(entity.getRawData().get("duration") + ""));
        build.setStatus(getBuildStatus((String) entity.getRawData().get("result")));
    }

    private String getBuildStatus(final String buildStatus) {
        // A build still in progress has no result yet
        if (buildStatus == null) {
            return "UNKNOWN";
        }
        // UNSTABLE counts as success and ABORTED as failure. NOT_BUILT maps to PLANNED, and any
        // unlisted result falls through to UNKNOWN.
        switch (buildStatus) {
            case "SUCCESS":
                return "SUCCEEDED";
            case "UNSTABLE":
                return "SUCCEEDED";
            case "FAILURE":
                return "FAILED";
            case "NOT_BUILT":
                return "PLANNED";
            case "ABORTED":
                return "FAILED";
        }
        return "UNKNOWN";
    }
}
