/*
 * Wraps one pulled delivery, which carries the crawler message, its credentials and its data
 * source id, and gives steps direct access to the message.
 */
package com.torrotro.agatha.crawlers.messages;

import com.torrotro.impact.api.BaseCrawlerMessage;
import com.torrotro.impact.api.CrawlerMessageWithCredentials;

/**
 * One pulled message, the job a crawler runs.
 */
public class CrawlerJobWrapper {

    private final CrawlerMessageWithCredentials delivery;

    public CrawlerJobWrapper(CrawlerMessageWithCredentials delivery) {
        this.delivery = delivery;
    }

    public BaseCrawlerMessage getMessage() {
        return delivery.getMessage();
    }

    public CrawlerMessageWithCredentials getDelivery() {
        return delivery;
    }
}
