package com.torrotro.impact.api;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A crawl message. Properties it does not declare are kept and written back, so a subclass's
 * fields survive being read as this class and converted back by the data key.
 */
@Getter
@Setter
@Accessors(chain = true)
public class BaseCrawlerMessage<T> {
    private String dataKey;
    private Long probeId;
    private boolean launch;
    /**
     * Starts non-null, so a message whose JSON has no metadata still counts failures from zero.
     */
    private CrawlerJobMetadata metadata = new CrawlerJobMetadata();
    private String tenantId;
    private String pluginId;
    private CrawlerDataSourceDetails dataSourceDetails;
    private CrawlerCredentialsDTO credentialsToProbe;
    private Long delayedUntil;

    /**
     * Jackson writes each entry as a top-level property beside the declared fields, in the order
     * the entries were read.
     */
    @Getter(onMethod_ = @JsonAnyGetter)
    private final Map<String, Object> otherProperties = new LinkedHashMap<>();

    /**
     * Jackson calls this for every property without a matching field; a repeated name replaces the
     * earlier value.
     */
    @JsonAnySetter
    public void setOtherProperty(String name, Object value) {
        otherProperties.put(name, value);
    }
}
