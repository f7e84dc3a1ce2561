package com.torrotro.impact.api;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A delivered message with the credentials of its data source and the id to acknowledge it by.
 */
@Getter
@Setter
@Accessors(chain = true)
public class CrawlerMessageWithCredentials {
    private BaseCrawlerMessage message;
    private CrawlerCredentialsDTO credentials;
    /**
     * The id AckUmMessagesVM lists to acknowledge or reject this delivery.
     */
    private String messageId;
    private String dataSourceId;
    private String tenantId;
}
