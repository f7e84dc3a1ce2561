package com.torrotro.impact.api;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Per-message crawl state: failures so far, the last error and the run's mode.
 */
@Getter
@Setter
@Accessors(chain = true)
public class CrawlerJobMetadata {
    /**
     * Handling one failure raises this from 0 to 1 in WaveActionTest.
     */
    private int failures;
    private String errorMessage;
    private boolean incremental;
    private Long runTimestamp;
}
