package com.torrotro.impact.api;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Stores one context key and value for a data source.
 */
@Getter
@Setter
@Accessors(chain = true)
public class SetContextKeyRequest {
    private String tenantId;
    private String pluginId;
    private String dataSourceId;
    /**
     * One pair per request; a WaveAction sends these after its data and before its ack.
     */
    private String key;
    private String value;
}
