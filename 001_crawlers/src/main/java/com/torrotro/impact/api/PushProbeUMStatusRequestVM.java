/*
 * Sends a probe's per-endpoint results, tagged with tenant, plugin, data source and probe id.
 */
package com.torrotro.impact.api;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The outcome of a probe message.
 */
@Getter
@Setter
@Accessors(chain = true)
public class PushProbeUMStatusRequestVM {
    private String tenantId;
    private String pluginId;
    private String dataSourceId;
    private Long probeId;
    private CrawlerProbeResultVM probeStatus;
}
