package com.torrotro.impact.api;

/**
 * Crawler settings known to the ingestion service.
 */
public class CrawlerConfig {
    /**
     * ERROR is the only level; the exception handler's log report carries it, as WaveActionTest
     * checks.
     */
    public enum LogReportLevel {
        ERROR
    }
}
