package com.torrotro.impact.api;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import java.util.List;

/**
 * The results of one probe, one per endpoint tried.
 */
@Getter
@Setter
@Accessors(chain = true)
public class CrawlerProbeResultVM {
    /**
     * Each entry also names the username tried on its endpoint.
     */
    private List<ProbeResultMetadataVM> results;
}
