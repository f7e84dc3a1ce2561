package com.torrotro.impact.api;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A crawler log entry reported to the ingestion service.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ReportCrawlerLogMessageRequestVM {
    private String tenantId;
    private String pluginId;
    private String networkId;
    private String dataSourceId;
    private CrawlerConfig.LogReportLevel logLevel;
    /**
     * Holds the failure text; the exception handler's report contains the exception message, as
     * WaveActionTest checks.
     */
    private String logContent;
}
