package com.torrotro.impact.api;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import java.util.List;

/**
 * Follow-up messages for a data source; with dlq they go to the dead-letter list instead of the queue.
 */
@Getter
@Setter
@Accessors(chain = true)
public class PushCrawlerUMMessagesRequestVM {
    private String tenantId;
    private String pluginId;
    private String networkId;
    private String dataSourceId;
    /**
     * Boxed, so null is possible besides true and false.
     */
    private Boolean dlq;
    /**
     * Subclass fields travel in each message's other properties.
     */
    private List<BaseCrawlerMessage> messages;
}
