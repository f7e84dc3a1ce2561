package com.torrotro.impact.api;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The data source a message belongs to.
 */
@Getter
@Setter
@Accessors(chain = true)
public class CrawlerDataSourceDetails {
    private String dataSourceId;
    /**
     * PushCrawlerUMDataHelper copies both ids into every data push.
     */
    private String networkId;
}
