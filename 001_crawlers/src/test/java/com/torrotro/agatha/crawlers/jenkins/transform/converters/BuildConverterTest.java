package com.torrotro.agatha.crawlers.jenkins.transform.converters;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torrotro.agatha.crawlers.jenkins.JenkinsCrawler;
import com.torrotro.agatha.crawlers.jenkins.models.ParsedJenkinsBuild;
import com.torrotro.agatha.crawlers.jenkinscommons.transform.models.BuildUM;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class BuildConverterTest {

    private static BuildUM convert(String result, String causes) throws Exception {
        // The causes sit in the second action, after an empty one, so the tests cover causes that
        // are not in the first action.
        String json = "{\"_class\": \"hudson.model.FreeStyleBuild\", \"number\": 12, \"timestamp\": 1700,"
                + " \"duration\": 300, \"url\": \"http://jenkins:8080/ci/job/a/12/\", \"result\": " + result
                + ", \"actions\": [{}, {\"causes\": " + causes + "}]}";
        ParsedJenkinsBuild build = new ParsedJenkinsBuild(new JenkinsCrawler(mapper -> null).getMapper(), json, "http://jenkins:8080/ci/");
        return new BuildConverter("JenkinsPlugin", "v1", "BUILD", "v1").convert(build).getEntity();
    }

    /**
     * SUCCESS and UNSTABLE map to SUCCEEDED, FAILURE and ABORTED to FAILED, and NOT_BUILT to
     * PLANNED. Any other string, or a JSON null, maps to UNKNOWN.
     */
    @ParameterizedTest
    @CsvSource({"'\"SUCCESS\"', SUCCEEDED", "'\"UNSTABLE\"', SUCCEEDED", "'\"FAILURE\"', FAILED",
            "'\"ABORTED\"', FAILED", "'\"NOT_BUILT\"', PLANNED", "'\"ODD\"', UNKNOWN", "null, UNKNOWN"})
    void mapsJenkinsResultToStatus(String result, String status) throws Exception {
        assertEquals(status, convert(result, "[]").getStatus());
    }

    @Test
    void relatesBuildToItsJobAndUpstreamBuild() throws Exception {
        // Only the cause carrying upstreamProject and upstreamBuild adds a relation; the user
        // cause adds none.
        BuildUM build = convert("\"SUCCESS\"", "[{\"shortDescription\": \"user\"}, {\"upstreamProject\": \"lib\", \"upstreamBuild\": 4}]");
        // "a/12-1700" is job "a" with build 12, taken from .../ci/job/a/12/, followed by "-" and
        // the timestamp 1700.
        assertEquals("a/12-1700", build.getId());
        // finishMs = timestamp 1700 + duration 300 = 2000.
        assertEquals(2000, build.getFinishMs());
        assertEquals(Map.of("path", "job/a/12/"), build.getUrlParts());
        // upstreamBuild joins the upstream project and its build number: "lib" and 4 give "lib/4".
        assertEquals(Map.of("buildId", "a/12", "jobId", "a", "upstreamBuild", "lib/4"), build.getOther().getRelations());
    }

    @Test
    void buildWithoutUpstreamCauseRelatesOnlyToItsJob() throws Exception {
        assertEquals(Map.of("buildId", "a/12", "jobId", "a"), convert("\"SUCCESS\"", "[]").getOther().getRelations());
    }
}
