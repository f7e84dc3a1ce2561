package com.torrotro.agatha.crawlers.jenkinscommons.messages;

import com.torrotro.impact.api.BaseCrawlerMessage;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A message about one Jenkins item: the server's base URL, the item's URL and its name.
 */
@Getter
@Setter
@Accessors(chain = true)
public class JenkinsJobMessage extends BaseCrawlerMessage<JenkinsJobMessage> {
    /**
     * Setters return this because accessors are chained, so a message can be set up in one
     * expression.
     */
    private String baseUrl;
    private String url;
    private String name;
}
