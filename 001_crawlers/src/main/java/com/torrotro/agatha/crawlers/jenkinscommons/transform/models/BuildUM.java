package com.torrotro.agatha.crawlers.jenkinscommons.transform.models;

import lombok.Getter;
import lombok.Setter;

import java.util.Map;

/**
 * The build record pushed to the ingestion service.
 */
@Getter
@Setter
public class BuildUM {
    private String id;
    private String title;
    private String buildType;
    /**
     * Both in milliseconds, like JenkinsBuild.timestamp.
     */
    private long startMs;
    private long finishMs;
    private String status;
    private Map<String, String> urlParts;
    private Other other;

    /**
     * The raw build data and console output, and the build's relations to its job and upstream
     * build.
     */
    @Getter
    @Setter
    public static class Other {
        /**
         * Values may be Readers. The crawler's mapper writes them out as their text.
         */
        private Map<String, Object> raw;
        private Map<String, String> relations;
    }
}
