package com.torrotro.impact.api;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * One artefact pushed to the ingestion service; built by PushCrawlerUMDataHelper.
 */
@Getter
@Setter
@Accessors(chain = true)
public class PushCrawlerUMDataRequestVM {
    private String tenantId;
    private String pluginId;
    private String networkId;
    private String dataSourceId;
    private DataSourceTypeEnum type;
    private String artefactId;
    private String version;
    /**
     * Any object; the Jenkins crawl stores a build's fields here, such as id, title and status.
     */
    private Object data;
}
