/*
 * Fills a push request from a message's data source details and from the caller's tenant, plugin,
 * type, artefact id, version and payload. The class holds only this static builder.
 */
package com.torrotro.impact.api;

/**
 * Builds the data push for an artefact found while handling a message.
 */
public class PushCrawlerUMDataHelper {

    /**
     * The private constructor keeps the class from being instantiated.
     */
    private PushCrawlerUMDataHelper() {
    }

    /**
     * The message must carry dataSourceDetails, because the network and data source ids are read
     * from it. Tenant and plugin come from the arguments, not from the message's own fields.
     */
    public static PushCrawlerUMDataRequestVM prepareCrawlerData(BaseCrawlerMessage<?> message, Object data,
                                                                DataSourceTypeEnum type, String artefactId,
                                                                String version, String tenantId, String pluginId) {
        return new PushCrawlerUMDataRequestVM()
                .setTenantId(tenantId)
                .setPluginId(pluginId)
                .setNetworkId(message.getDataSourceDetails().getNetworkId())
                .setDataSourceId(message.getDataSourceDetails().getDataSourceId())
                .setType(type)
                .setArtefactId(artefactId)
                .setVersion(version)
                .setData(data);
    }
}
